package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A text message, kept in a message folder
 * 
 */
public final class Link extends Item {

	/** The kind of a message written on this phone */
	public static final int sendKind = 1;

	/** The known messages by id */
	private static Hashtable messages = new Hashtable();

	/** The next id of a message not yet known to the server */
	private static int tempId = -1;

	/** The message id; negative until the server knows the message */
	public final int id;

	/** sendKind for a message written here */
	public final int kind;

	/** The folder holding the message */
	public int folderId;

	/** 2 read or received; 4 send as SMS */
	public int flags;

	public final String sender;
	public final String senderAddress;
	public final String recipient;
	public final String subject;
	public final String date;

	/** The body (Label2) and an image (GraphicItem of type 16) */
	public final Item[] parts;

	/** The order within a folder, highest first */
	public final int sortOrder;

	/**
	 * Creates a new message on this phone
	 */
	public Link(int kind,int folderId,int flags,String recipient,String sender,String subject,String date,Item[] parts) {
		// The public constructor takes the recipient before the sender, and the private one the
		// other way round. Local ids run -1, -2 and so on.
		this(tempId--,kind,folderId,flags,sender,null,recipient,subject,date,parts);
	}

	private Link(int id,int kind,int folderId,int flags,String sender,String senderAddress,String recipient,String subject,String date,Item[] parts) {
		super(false,false,(byte)15);
		this.id = id;
		this.kind = kind;
		this.folderId = folderId;
		this.flags = flags;
		this.sender = sender;
		this.senderAddress = senderAddress;
		this.recipient = recipient;
		this.subject = subject;
		this.date = date;
		this.parts = parts == null ? new Item[0] : parts;
		// Because sortOrder is the id, messages not yet on the server (negative) sort after server
		// ones.
		this.sortOrder = id;
		// Creating a message registers it, replacing any message with the same id.
		messages.put(new Integer(id),this);
	}

	public boolean isIncoming() {
		return kind != sendKind;
	}

	public Item copy(boolean reset,boolean clean) {
		// The same message is always returned, whatever reset and clean are.
		return this;
	}

	public boolean equals(Object obj) {
		return obj instanceof Link && ((Link)obj).id == id;
	}

	public static Link find(int id) {
		return (Link)messages.get(new Integer(id));
	}

	/**
	 * Forgets a message: it leaves its folder and the phone's storage
	 */
	public static void remove(int id) {
		Link m = (Link)messages.remove(new Integer(id));
		if(m != null) {
			Category folder = Category.find(m.folderId);
			if(folder != null) folder.removeChild(m);
			// An index of -1 means the message was never stored. The sign of the id picks the
			// store.
			if(m.index != -1) TortenorMIDlet.deleteRecord(m.index,id < 0 ? "outgoing_messages" : "other_messages");
		}
	}

	/**
	 * Puts the known messages of a new folder into it
	 */
	public static void register(Category folder) {
		for(Enumeration e = messages.elements(); e.hasMoreElements();) {
			Link m = (Link)e.nextElement();
			// A message's folderId is matched against the folder's kind.
			if(m.folderId == folder.kind) folder.addChild(m);
		}
	}

	public static void clearAll() {
		messages.clear();
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeByte(15);
		out.writeInt(id);
		out.writeInt(kind);
		out.writeInt(folderId);
		out.writeInt(flags);
		out.writeUTF(sender == null ? "" : sender);
		out.writeUTF(senderAddress == null ? "" : senderAddress);
		out.writeUTF(recipient == null ? "" : recipient);
		out.writeUTF(subject == null ? "" : subject);
		out.writeUTF(date == null ? "" : date);
		out.writeShort(parts.length);
		for(int i = 0; i < parts.length; i++) Item.writeItem(out,parts[i]);
	}

	/**
	 * Reads a message; a message already known is moved to the folder read and returned
	 */
	public static Item read(DataInputStream in) throws IOException {
		int id = in.readInt();
		int kind = in.readInt();
		int folderId = in.readInt();
		int flags = in.readInt();
		String[] s = new String[5];
		for(int i = 0; i < s.length; i++) {
			s[i] = in.readUTF();
			// Empty strings become null again, matching write.
			if(s[i].length() == 0) s[i] = null;
		}
		Item[] parts = new Item[in.readShort()];
		Item.readArray(parts,in,null);

		Link m = find(id);
		if(m == null) {
			// tempId is kept below every negative id read, so new local messages never reuse one.
			// For example, reading -5 while tempId is -1 moves it to -6.
			if(id <= tempId) tempId = id - 1;
			return new Link(id,kind,folderId,flags,s[0],s[1],s[2],s[3],s[4],parts);
		}
		// A known message only leaves its old folder here. Only folderId and flags are updated,
		// and the other fields keep their first values.
		if(m.folderId != folderId) {
			Category folder = Category.find(m.folderId);
			if(folder != null) folder.removeChild(m);
			m.folderId = folderId;
		}
		m.flags = flags;
		return m;
	}
}
