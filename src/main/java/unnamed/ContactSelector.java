/*
 * Holds a message's recipients as a list of contacts with no repeats, and keeps a laid-out line of
 * their names and the item's height in step with that list. Every change to the list goes through
 * update, which rebuilds the names, recomputes the height and asks the owning page, if there is
 * one, to lay out again. write saves the recipients as one "name <number>" string joined by
 * semicolons, and read passes that string to Contact.parseList to rebuild them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The recipients field of a message; selecting it opens the contact selection screen
 * 
 */
public final class ContactSelector extends Item {

	/** The field name */
	public final String name;

	/** The caption */
	public final TextLayout title;

	/** The names of the recipients; null if there are none */
	public TextLayout body;

	/** The chosen recipients */
	private final Vector contacts = new Vector();

	/**
	 * A null initial array gives an empty list; update runs last so body and height are set before
	 * the item is used.
	 */
	public ContactSelector(String name,String title,Contact[] initial) {
		super(true,true,(byte)19);
		this.name = name;
		this.title = TextLayout.layout(title,MainCanvas.rightEdge,0,true);
		for(int i = 0; initial != null && i < initial.length; i++) contacts.addElement(initial[i]);
		update();
	}

	public int getContactCount() {
		return contacts.size();
	}

	public Contact getContact(int i) {
		return (Contact)contacts.elementAt(i);
	}

	public void addContact(Contact c) {
		// Vector.contains compares with equals, so a contact already in the list is skipped and
		// nothing is laid out again.
		if(!contacts.contains(c)) {
			contacts.addElement(c);
			update();
		}
	}

	public void removeContact(int i) {
		// An index out of range is ignored.
		if(i > -1 && i < contacts.size()) {
			contacts.removeElementAt(i);
			update();
		}
	}

	/** Lays out the recipient names again */
	private void update() {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < contacts.size(); i++) {
			if(i > 0) sb.append("; ");
			sb.append(getContact(i).name);
		}
		body = TextLayout.layout(sb.toString(),MainCanvas.textClipRight,0,false);
		height = MainCanvas.itemPadding + (title != null ? title.height : 0);
		// The body's height is counted less one line, so its first line shares the title's room:
		// padding 4, title 20 and a two-line body of 30 with lineHeight 15 give 4 + 20 + 30 - 15 =
		// 39.
		if(body != null) height += body.height - MainCanvas.lineHeight;
		if(page != null) page.layout(false);
	}

	/**
	 * Returns the recipients as "name <number>; ..."
	 */
	private String recipients() {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < contacts.size(); i++) {
			Contact c = getContact(i);
			if(i > 0) sb.append("; ");
			// Only the number at each contact's numberIndex is saved, so read gets back one number
			// per contact.
			sb.append(c.name).append(" <").append(c.numbers[c.numberIndex]).append('>');
		}
		return sb.toString();
	}

	public Item copy(boolean reset,boolean clean) {
		if(clean) return this;
		// Copies the current contacts into an array so the new item builds its own list; reset
		// passes null instead and leaves the copy empty.
		Contact[] initial = new Contact[contacts.size()];
		contacts.copyInto(initial);
		return new ContactSelector(name,TextLayout.textOf(title),reset ? null : initial);
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeByte(19);
		out.writeUTF(name == null ? "" : name);
		out.writeUTF(TextLayout.textOf(title));
		out.writeUTF(recipients());
	}

	public static Item read(DataInputStream in) throws IOException {
		String name = in.readUTF();
		String title = in.readUTF();
		String to = in.readUTF();
		// An empty saved string means no recipients.
		return new ContactSelector(name,title,to.length() == 0 ? null : Contact.parseList(to));
	}
}
