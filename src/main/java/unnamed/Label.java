/*
 * Form item holding a name, a text value and integer flags in three type variants: 6 and 12 carry
 * a name and value, while 8 also carries laid-out text, an extra string and a single boolean flag.
 * Value and flags can change, but the construction values are kept so copy can rebuild either the
 * current or the initial state. write and read use the same field order per type, so an item
 * written here reads back through Item.readItem.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Label extends Item {

  public final String label;
  public int flags;
  public final TextLayout resource;
  public String value;
  /**
   * Construction values, used by copy when original is true.
   */
  public final String originalValue;
  public final int originalFlags;
  public final String extra;

  public Label(byte type, String label, String text, String value) {
    this(type, label, text, value, 0, null);
  }

  public Label(byte type, String label, String text, String value, int flags, String extra) {
    super(true, true, type);
    this.label = label;
    this.value = value;
    this.originalValue = value;
    this.flags = flags;
    this.originalFlags = flags;
    this.extra = extra;
    // Type 8 lays its text out to sideBarX and takes its height from the layout plus 2, or
    // lineHeight plus 2 without a layout; other types lay out to rightEdge and keep height 0.
    switch (type) {
    case 8:
      this.resource = TextLayout.layout(text, MainCanvas.sideBarX, 0, true);
      this.height = resource != null ? resource.height + 2 : MainCanvas.lineHeight + 2;
      break;
    default:
      this.resource = TextLayout.layout(text, MainCanvas.rightEdge, 0, true);
      break;
    }
  }

  public static Label createSimple(String label, String text) {
    return new Label((byte) 6, label, null, text);
  }

  public static Label createWithFlag(String label, String tag, String text, boolean reject) {
    // reject maps to flag value 1, the only flags value write keeps.
    int flags = reject ? 1 : 0;
    return new Label((byte) 8, label, tag, text, flags, null);
  }

  public String getValue() {
    return value;
  }

  public boolean hasFlag(int f) {
    // True only when every bit of f is set, e.g. flags 3 has 1 and 2 but flags 1 lacks 3; f of 0
    // is always true.
    return (flags & f) == f;
  }

  public void setFlag(int f, boolean set) {
    boolean flag = hasFlag(f);
    if (set && !flag) {
      flags |= f;
    } else if (!set && flag) {
      // XOR clears the bits here because hasFlag confirmed all are set; e.g. flags 3 with f 1
      // becomes 2.
      flags ^= f;
    }
  }

  /**
   * Builds a new Label from the initial value and flags when original is true, else from the
   * current ones; the text is recovered from the layout.
   */
  public Item copy(boolean original, boolean copyImage) {
    if (original) {
      return new Label(type, label, TextLayout.textOf(resource), originalValue, originalFlags, extra);
    } else {
      return new Label(type, label, TextLayout.textOf(resource), value, flags, extra);
    }
  }

  public boolean equals(Object obj) {
    boolean eq = false;
    if (obj == null) { eq = false; }
    else if (this == obj) { eq = true; }
    else if (obj instanceof Label) {
      Label tf = (Label) obj;
      // Height, position and list links are not compared.
      eq = type == tf.type && flags == tf.flags && label.equals(tf.label) &&
        (resource == null ? tf.resource == null : resource.equals(tf.resource)) &&
        (value == null ? tf.value == null : value.equals(tf.value)) &&
        (extra == null ? tf.extra == null : extra.equals(tf.extra));
    }
    return eq;
  }

  public void write(DataOutputStream out) throws IOException {
    out.writeByte(type);
    switch (type) {
    case 6:
    case 12:
      out.writeUTF(label == null ? "" : label);
      out.writeUTF(value == null ? "" : value);
      break;
    case 8:
      out.writeUTF(label == null ? "" : label);
      out.writeUTF(TextLayout.textOf(resource));
      out.writeUTF(value == null ? "" : value);
      out.writeUTF(extra == null ? "" : extra);
      // Flags are written as one boolean, true only when they equal exactly 1, so e.g. 3 reads
      // back as 0.
      out.writeBoolean(flags == 1);
      break;
    }
  }

  /**
   * For types 6 and 12 the second string becomes the value and no text is laid out; for type 8 it
   * is the text and the third string the value. Other types read nothing after the type byte.
   */
  public static Item read(byte type, DataInputStream in) throws IOException {
    String label = null;
    String textTag = null;
    String text = null;
    String extra = null;
    int flags = 0;
    switch (type) {
    case 6:
    case 12:
      label = in.readUTF();
      text = in.readUTF();
      break;
    case 8:
      label = in.readUTF();
      textTag =  in.readUTF();
      text = in.readUTF();
      extra = in.readUTF();
      if (in.readBoolean()) { flags = 1; }
      break;
    }
    return new Label(type, label, textTag, text, flags, extra);
  }

}
