/*
 * Base class for form elements plus a byte-tagged codec that maps them to and from data streams.
 * Each element keeps its type byte, whether it can take focus and whether it is a form field,
 * along with links to neighbouring items, its page, container, position and height. readItem reads
 * one type byte and passes the rest of the stream to the matching subclass reader; writeItem
 * dispatches on the stored type to the subclass writer.
 */
package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract public class Item {

  final public boolean focusable;
  final public boolean formField;
  final public byte type;

  public Item next;
  public FormScreen page;
  public int height;
  public ItemList container;
  public int top;
  public Item previous;

  public int index = -1;

  /**
   * Type byte most recently read by readItem, kept even when no reader matched.
   */
  public static byte lastType = 0;

  public Item(boolean focusable, boolean formField, byte type) {
    this.focusable = focusable;
    this.formField = formField;
    this.type = type;
    this.height = 0;
  }

  abstract public Item copy(boolean reset, boolean clean);

  /**
   * Fills every slot in order from the stream, applying setting labels as they are read.
   */
  public static void readArray(Item[] items, DataInputStream in, String formName) throws IOException {
    for (int i = 0; i < items.length; i++) {
      items[i] = readItem(in, true, formName);
    }
  }

  /**
   * Decodes one item from a byte array without applying settings; a null buffer gives null.
   */
  public static Item fromBytes(byte[] itemBuf, String formName) throws IOException {
    Item item = null;
    if (itemBuf != null) {
      ByteArrayInputStream bis = new ByteArrayInputStream(itemBuf);
      DataInputStream in = new DataInputStream(bis);
      item = readItem(in, false, formName);
      in.close();
      bis.close();
    }
    return item;
  }

  /**
   * Unknown type bytes return null after consuming only the type byte, leaving the stream at that
   * item's body.
   */
  public static Item readItem(DataInputStream in, boolean logSettings, String formName) throws IOException {
    lastType = in.readByte();
    switch (lastType) {
    case 17:
      return Category.read(in);
    case 24:
      return CyclicGroup.read(in, formName);
    case 11:
      return Channel.read(in);
    case 20:
      return Match.readItem(in);
    case 21:
      return Result.read(in);
    case 13:
      return Contact2.read(in, formName);
    case 5:
    case 16:
    case 18:
      return GraphicItem.readFrom(lastType, in);
    case 19:
      return ContactSelector.read(in);
    case 6:
    case 8:
      return Label.read(lastType, in);
    case 12:
      // Type 12 labels carry a setting: when logSettings is true, the label and its value are
      // passed to applySetting.
      Label s = (Label) Label.read(lastType, in);
      if (logSettings) {
        TortenorMIDlet.applySetting(s.label, s.getValue(), true);
      }
      return s;
    case 4:
      return SeparatorItem.read(in);
    case 2:
      return ButtonItem.read(in);
    case 3:
      return Label2.read(in);
    case 7:
      return TextEditor.readFrom(in);
    case 15:
      return Link.read(in);
    case 14:
      return LabelItem.read(in);
    case 9:
      return Choice.read(in);
    case 10:
      return Choice2.read(in);
    case 23:
      return CameraItem.read(in);
    }
    return null;
  }

  /**
   * Types without a case, such as 18, 20 and 21 that readItem can read, write nothing. Label
   * output starts with its type byte, matching what readItem expects.
   */
  public static void writeItem(DataOutputStream out, Item item) throws IOException {
    switch (item.type) {
    case 17:
      ((Category) item).write(out);
      break;
    case 24:
      ((CyclicGroup) item).write(out);
      break;
    case 11:
      ((Channel) item).write(out);
      break;
    case 13:
      ((Contact2) item).write(out);
      break;
    case 5:
    case 16:
      ((GraphicItem) item).writeTo(out);
      break;
    case 19:
      ((ContactSelector) item).write(out);
      break;
    case 6:
    case 8:
      ((Label) item).write(out);
      break;
    case 12:
      ((Label) item).write(out);
      break;
    case 4:
      ((SeparatorItem) item).write(out);
      break;
    case 2:
      ((ButtonItem) item).write(out);
      break;
    case 3:
      ((Label2) item).write(out);
      break;
    case 7:
			((TextEditor) item).writeTo(out);
      break;
    case 15:
      ((Link) item).write(out);
      break;
    case 14:
      ((LabelItem) item).write(out);
      break;
    case 9:
      ((Choice) item).write(out);
      break;
    case 10:
      ((Choice2) item).write(out);
      break;
    case 23:
      ((CameraItem) item).write(out);
      break;
    }
  }

}
