package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * A contact on an instant messaging account, a chatroom or a friend
 * 
 */
public final class Contact2 extends Item {

	/** The online contacts of the signed in accounts, kept grouped */
	private static Vector roster = new Vector();

	/** The user's friends */
	private static Vector friends = new Vector();

	/** The screen name of the contact */
	public final String address;

	/** The name shown for the contact */
	public String nick;

	/** The account the contact belongs to; 200 for chatrooms */
	public final int accountId;

	/** The group the contact is listed under; can be null */
	public final String group;

	/** 10 online, 20 offline, 30 away, 40 chatroom */
	public int status;

	/** The status message; can be null */
	public String statusText;

	/** The service the contact was received on */
	public final String service;

	public TextLayout primaryText;
	public TextLayout secondaryText;

	/** The number of messages not yet read */
	private int unread = 0;

	public Contact2(String address,String nick,int accountId,String group,int status,String statusText,String service) {
		// Type 13 must match write and the check in syncFromPage.
		super(true,false,(byte)13);
		this.address = address;
		this.accountId = accountId;
		this.group = group;
		this.service = service;
		this.nick = nick;
		this.status = status;
		this.statusText = statusText;
		updateLayout();
	}

	private void updateLayout() {
		primaryText = TextLayout.layout(nick,MainCanvas.sideBarX,0,true);
		// Unlike the nick, the status text may run to the right edge.
		secondaryText = TextLayout.layout(statusText,MainCanvas.rightEdge,0,true,4,0x666666);
		// Without a nick layout, one line's height is kept for it.
		height = (primaryText != null ? primaryText.height : MainCanvas.lineHeight) + 2;
		if(secondaryText != null) height += secondaryText.height;
		// The page is laid out again because the height may have changed.
		if(page != null) page.layout(false);
	}

	public void setStatus(int status,String statusText) {
		this.status = status;
		this.statusText = statusText;
		updateLayout();
	}

	public void setNick(String nick) {
		this.nick = nick;
		updateLayout();
	}

	public void clearDetails() {
		statusText = null;
		updateLayout();
	}

	public int unreadCount() {
		return unread;
	}

	public void markRead() {
		unread = 0;
	}

	public Item copy(boolean reset,boolean clean) {
		if(clean) return this;
		return new Contact2(address,nick,accountId,group,status,statusText,service);
	}

	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(!(obj instanceof Contact2)) return false;
		Contact2 c = (Contact2)obj;
		// Only the account and the address count, so the nick and status may differ. findMatch and
		// removeForAccount rely on this.
		return accountId == c.accountId && address.equals(c.address);
	}

	/**
	 * Returns the online contacts; the vector itself, not a copy
	 */
	public static Vector getAll() {
		return roster;
	}

	/**
	 * Returns the known contact equal to the given one; null if none
	 */
	public static Contact2 findMatch(Contact2 probe) {
		// indexOf matches by equals, so any probe with the same account and address finds the
		// stored contact.
		int i = roster.indexOf(probe);
		return i > -1 ? (Contact2)roster.elementAt(i) : null;
	}

	/**
	 * Adds a contact after the others of its group
	 */
	public static void store(Contact2 c) {
		int at = -1;
		for(int i = 0; i < roster.size(); i++) {
			String g = ((Contact2)roster.elementAt(i)).group;
			// at ends just after the last contact of the same group, where a null group matches
			// only null. For example, with groups A, A, B, a new A goes in at index 2. A group
			// with no match goes to the end.
			if(g == null ? c.group == null : g.equals(c.group)) at = i + 1;
		}
		if(at > -1) roster.insertElementAt(c,at);
		else roster.addElement(c);
	}

	public static void removeForAccount(int accountId) {
		// The loop runs backwards so that removing an element does not skip the next one.
		for(int i = roster.size() - 1; i > -1; i--) {
			if(((Contact2)roster.elementAt(i)).accountId == accountId) roster.removeElementAt(i);
		}
	}

	/**
	 * Returns the user's friends; never null
	 */
	public static Vector getContacts() {
		return friends;
	}

	public static void loadFriend(Contact2 c) {
		friends.addElement(c);
	}

	/**
	 * Replaces the friends with the contacts of the page, and stores them
	 */
	public static void syncFromPage(FormScreen page) {
		friends.removeAllElements();
		try {
			// The store is dropped before it is written again, and an error when no store exists
			// is ignored.
			RecordStore.deleteRecordStore("friends");
		}
		catch(Exception e) {}
		for(int i = 0; i < page.size(); i++) {
			Item it = page.getItem(i);
			// Only contacts (type 13) are kept, and the other items of the page are skipped.
			if(it != null && it.type == 13) {
				friends.addElement(it);
				TortenorMIDlet.saveRecord(it,"friends");
			}
		}
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeByte(13);
		out.writeUTF(address);
		// An empty nick is read back as the address. The service is not written, and read takes it
		// from formName.
		out.writeUTF(nick == null ? "" : nick);
		out.writeInt(accountId);
		out.writeUTF(group == null ? "" : group);
		out.writeInt(status);
		out.writeUTF(statusText == null ? "" : statusText);
	}

	public static Item read(DataInputStream in,String formName) throws IOException {
		String address = in.readUTF();
		String nick = in.readUTF();
		int accountId = in.readInt();
		String group = in.readUTF();
		int status = in.readInt();
		String statusText = in.readUTF();
		return new Contact2(address,nick.length() == 0 ? address : nick,accountId,
				group.length() == 0 ? null : group,status,statusText.length() == 0 ? null : statusText,formName);
	}
}
