package unnamed;

import java.util.Stack;
import java.util.Vector;

/**
 * The open tabs: one for each service page and one for each conversation,
 * each with its own history of requests
 * 
 */
public final class ConversationRegistry {

	/** The tabs in the order shown */
	private static Vector entries = new Vector();

	/** The tab being shown */
	private static ConversationRegistry current;

	/** The last id given to a conversation tab */
	private static int lastId = 0;

	/** The kind of the tab: -6 home, -5 scores, -4 messaging, -3 space, -2 chatrooms, -1 chat; a conversation otherwise */
	public final int id;

	/** The place of the tab in the order shown */
	public int position;

	/** The requests of the pages shown in this tab, the latest on top */
	public final Stack history = new Stack();

	/** True if the page must be loaded again when the tab is next shown */
	public boolean stale;

	/** The page shown in this tab */
	private FormScreen screen;

	/**
	 * Creates a tab for a new conversation; it is not shown until selected
	 * 
	 * @param page the conversation page
	 */
	public ConversationRegistry(FormScreen page) {
		// Conversation ids count up from 1, so they never clash with the negative ids of the
		// service tabs.
		this(++lastId, page);
	}

	private ConversationRegistry(int id, FormScreen page) {
		this.id = id;
		this.screen = page;
		// The position is the index at the time of adding, and dismiss keeps it equal to the
		// index.
		this.position = entries.size();
		entries.addElement(this);
	}

	public FormScreen getScreen() {
		return screen;
	}

	/**
	 * Returns the label of the tab
	 */
	public TextLayout titleLayout() {
		return screen == null ? null : TextLayout.layout(screen.subtitle, MainCanvas.textLeft, 0, false, 4, 0xFFFFFF);
	}

	/**
	 * Closes this tab; the home tab, or the first one, is shown instead
	 */
	public void dismiss() {
		history.removeAllElements();
		entries.removeElement(this);
		// The positions of the tabs left are renumbered so that each one still equals its index.
		for (int i = 0; i < entries.size(); i++) {
			((ConversationRegistry) entries.elementAt(i)).position = i;
		}
		if (current == this) {
			// When the closed tab was current, the home tab takes over. Failing that the first tab
			// does, or none if no tabs are left.
			current = find(-6);
			if (current == null && entries.size() > 0) {
				current = (ConversationRegistry) entries.elementAt(0);
			}
		}
	}

	public static int size() {
		return entries.size();
	}

	public static ConversationRegistry get(int position) {
		if (position > -1 && position < entries.size()) {
			return (ConversationRegistry) entries.elementAt(position);
		}
		return null;
	}

	public static ConversationRegistry current() {
		return current;
	}

	public static ConversationRegistry find(int id) {
		for (int i = 0; i < entries.size(); i++) {
			ConversationRegistry entry = (ConversationRegistry) entries.elementAt(i);
			if (entry.id == id) {
				return entry;
			}
		}
		return null;
	}

	public static ConversationRegistry findFor(FormScreen page) {
		for (int i = 0; i < entries.size(); i++) {
			ConversationRegistry entry = (ConversationRegistry) entries.elementAt(i);
			if (entry.screen == page) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Returns the kind of tab that shows the page
	 */
	public static int kindOf(FormScreen page) {
		// Any other screen id falls back to the home kind, -6.
		String s = page.screenId;
		if (s.equals("chat")) {
			return -1;
		}
		else if (s.equals("irc")) {
			return -2;
		}
		else if (s.equals("myplace")) {
			return -3;
		}
		else if (s.equals("text")) {
			return -4;
		}
		else if (s.equals("sportwatch")) {
			return -5;
		}
		return -6;
	}

	/**
	 * Shows the page in the tab with the given id, which becomes the current tab
	 */
	public static ConversationRegistry register(int id, FormScreen page) {
		ConversationRegistry entry = find(id);
		if (entry == null) {
			entry = new ConversationRegistry(id, page);
		}
		// A tab that is found again shows the new page and is no longer stale.
		entry.screen = page;
		entry.stale = false;
		current = entry;
		return entry;
	}

	/**
	 * Adds the request of a page to the history of the page's tab
	 */
	public static void record(Envelope r, FormScreen page) {
		// A tabId of 0 means the page has no tab yet, and one is chosen from its screen id.
		if (page.tabId == 0) {
			page.tabId = kindOf(page);
		}
		r.owner = page;
		page.request = r;

		ConversationRegistry entry = find(page.tabId);
		if (entry == null) {
			// A tab created here does not become current.
			entry = new ConversationRegistry(page.tabId, page);
		}
		// A request equal to the one on top replaces it, so reloading a page does not stack
		// duplicates.
		if (!entry.history.empty() && r.equals(entry.history.peek())) {
			entry.history.pop();
		}
		entry.history.push(r);
		entry.screen = page;
	}
}
