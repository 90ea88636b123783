/*
 * Runs the chat and text-messaging side of the MIDlet as a controller made entirely of static
 * state. It keeps a socket session with the server alive, turns navigation paths into screens, and
 * applies server pushes to local contacts, conversations and message folders. Requests arrive as
 * Envelopes whose text is a path: resolveRequest handles '@' chat paths and resolveFolderRequest
 * handles '#' message paths. Both fall back to a network fetch when they build no screen, and both
 * finish in publishScreen. Server forms go through handleIncomingMessage, which updates the shared
 * conversations vector, the Contact2 list and the Category folders, then reloads or marks affected
 * screens through refreshScreen. One worker thread, started by scheduleAction, runs connectLoop;
 * it queues login, sync and pending requests on Outbox before starting the writer and reader
 * threads.
 */
package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Serves as the command listener for composeBox and as the Runnable for the connection worker
 * thread. Its single instance is created in the static block, and every other member is static.
 */
public class ChatController implements CommandListener, Runnable
{
	/**
	 * Holds the scheme and host only. The static block derives it from the RMA-server app property
	 * with any ":port" part cut off, and setServerAddress appends the port.
	 */
	private static final String serverUrl;		// socket://host
	private static final Envelope rootRequest = new Envelope("root", "1");
	/**
	 * When false, connectLoop runs the Outbox with no stream instead of opening a socket.
	 * connectLoop sets it to false after a failed socket attempt when keepTrying is off.
	 */
	public static boolean useSocket = true;
	public static String serverAddress;
	/**
	 * True only while connectLoop is executing on the worker thread.
	 */
	public static boolean sessionRunning = false;
	/**
	 * Decides two things in connectLoop: whether a failed attempt is retried after 15 seconds, and
	 * whether a socket connection is kept after its 30-second wait.
	 */
	public static boolean keepTrying = false;
	/**
	 * Bit field holding only the bits 1 and 2, maintained by setActivityFlag and cleared by
	 * disconnect.
	 */
	public static int activityFlags = 0;
	/**
	 * Set by connectLoop once the streams are started and cleared by disconnect. It is both
	 * connectLoop's exit condition and the guard for the contacts and folder screens.
	 */
	private static boolean connected = false;
	/**
	 * Action name placed in the login request at the start of each connectLoop pass. It becomes
	 * "reconnect" after a failed attempt that will be retried.
	 */
	private static String pendingAction = "login";
	/**
	 * Extra envelope that connectLoop queues on every pass until the loop ends, when it is
	 * cleared.
	 */
	private static Envelope pendingRequest;
	private static boolean loaded = false;
	public static ChatController instance;

	private static SocketConnection socket;
	private static ReaderThread inputReader;
	private static Outbox outputWriter;

	/**
	 * Thread running connectLoop. connectLoop sets it to null when the loop finishes, so
	 * scheduleAction can start a new one.
	 */
	private static Thread worker;

	public static boolean smsEnabled = false;
	/**
	 * Back button shared by the compose, new-folder and single-folder screens; it leads to the
	 * folder list.
	 */
	private static final ButtonItem foldersLink = new ButtonItem(null, "#folders");

	public static Channel chatService;
	public static Channel ircService;
	public static Channel myPlaceService;
	public static Conversation currentConversation;
	/**
	 * Open conversations. Searched by session id, by conversation id or by network, and always
	 * removed from the end backwards so the indices still to be visited stay valid.
	 */
	private static Vector conversations = new Vector(); // conversation
	private static TextBox composeBox = new TextBox("Write", "", 255, 0);
	/**
	 * Ids of signed-in accounts, boxed as Integer and never duplicated. The contact list is only
	 * built while this is non-empty and connected is true.
	 */
	private static Vector connectingAccounts = new Vector();
	private static FormScreen composeScreen = null;
	public static Channel textService;

	public static String senderName;

	/**
	 * Order matters here. instance must exist before composeBox takes it as listener, and
	 * serverUrl, being final, must be assigned exactly once at the end of this block.
	 */
	static
	{
		instance = new ChatController();

		TortenorMIDlet.chatEnabled = true;

		if (TortenorMIDlet.pendingTime != null)
		{
			// The sender name is later sent in every sync request by createSyncRequest.
			setSenderName(TortenorMIDlet.pendingTime);
		}

		composeBox.addCommand(TortenorMIDlet.okCommand);
		composeBox.addCommand(TortenorMIDlet.cancelCommand);
		composeBox.setCommandListener(instance);
		// Each Channel gets its own button array; reassigning buttons after each constructor call
		// keeps the arrays separate.
		ButtonItem[] buttons = new ButtonItem[]{
				new ButtonItem("Online Contacts", 0, null, "@contacts", 1, false),
				new ButtonItem("Accounts", 0, null, "1", 1, false)};
		chatService = new Channel("chat", "Kestrel", null, 0L, 1, false, null, buttons, null);

		buttons = new ButtonItem[]{
				new ButtonItem("Chatrooms", 0, null, "@chatrooms", 1, false)};
		ircService = new Channel("irc", "Kestrel", null, 0L, 1, false, null, buttons, null);

		buttons = new ButtonItem[]{
				new ButtonItem("Folders", 0, null, "#folders", 1, false),
				new ButtonItem("Messaging Settings", 0, null, "1", 1, false)};
		textService = new Channel("text", "Text Messages", null, 0L, 1, false, "#folders", buttons, null);

		buttons = new ButtonItem[0];
		myPlaceService = new Channel("myplace", "My Kestrel Place", null, 0L, 1, false, "1", buttons, null);

		String host = TortenorMIDlet.instance.getAppProperty("RMA-server");	// host[:port]
		if (host != null && host.indexOf(':') > -1)
		{ host = host.substring(0, host.indexOf(':')); }
		serverUrl = "socket://" + host;
	}

	public static void setServerAddress(String s)
	{  // "port"
		if (s != null && s.length() > 0)
		{ serverAddress = serverUrl + ':' + s; }
	}

	/**
	 * Dispatches first on screenId, then on title. "text" forms carry message and folder changes.
	 * "chat" and "irc" forms carry contact lists, account state, adverts or, when the title is a
	 * number, a message for that chat session. Forms with any other screenId are ignored.
	 */
	public static void handleIncomingMessage(FormScreen p)
	{
		String s = p.screenId;
		String t = p.title;

		if (!s.equals("chat") && !s.equals("irc"))
		{
			if (s.equals("text"))
			{
				if (t.equals("newmessage"))
				{
					int count = p.size();
					int receivedCount = 0;
					int sentCount = 0;
					for (int i = 0; i < count; i++)
					{
						Item it = p.getItem(i);
						// Only type-15 items are new messages, and they are cast to Link.
						if (it.type == 15)
						{
							Link m = (Link) it;
							if (m.folderId == 1 || m.folderId == 3)
							{
								// Runs before each inbox or sent-folder message is stored, so the
								// record store is trimmed ahead of the new save.
								TortenorMIDlet.trimRecords("other_messages", 20, false);
							}
							Category folder = Category.find(m.folderId);
							// A message is counted and saved only when its folder exists, the
							// folder does not already hold that id, and addChild accepts it. A
							// repeated push therefore changes no count.
							if (folder != null && folder.childAt(m.id) == null && folder.addChild(m))
							{
								// Only inbox messages with bit 2 of flags clear count as received.
								// For example, two inbox messages with flags 0 and 2 give
								// receivedCount 1, while every message in folder 3 counts as sent.
								if (m.folderId == 1 && (m.flags & 2) != 2)
								{
									receivedCount++;
								}
								else if (m.folderId == 3)
								{
									sentCount++;
								}
								TortenorMIDlet.saveRecord(m, "other_messages");
							}
						}
					}
					if (receivedCount > 0)
					{
						MainCanvas.showMessage("New message received. Push right to view.",
								new Envelope("text", "#folder_1"), true);
						// Tab id -4 is the history entry every folder screen gets in
						// resolveFolderRequest. Each refresh reloads that screen only if it is the
						// one named by the path.
						refreshScreen(-4, "#folders");
						refreshScreen(-4, "#folder_1");
					}
					if (sentCount > 0)
					{
						MainCanvas.showMessage(sentCount > 1 ? "Messages sent" : "Message sent",
								new Envelope("text", "#folder_3"), true);
						refreshScreen(-4, "#folder_3");
					}
				}
				else if (t.equals("updatemessage"))
				{
					int count = p.size();
					for (int i = 0; i < count; i++)
					{
						// Each type-6 Label carries a message id in its label and the new flags in
						// its value. A non-numeric field leaves -1, and the item is skipped.
						if (p.getItem(i).type == 6)
						{
							Label label = (Label) p.getItem(i);
							int messageId = -1;
							int flags = -1;
							try
							{
								messageId = Integer.parseInt(label.label);
								flags = Integer.parseInt(label.getValue());
							}
							catch (NumberFormatException x)
							{
							}
							if (messageId != -1 && flags != -1)
							{
								Link m = Link.find(messageId);
								if (m != null)
								{
									m.flags = flags;
									// Only a message whose index is not -1 is written back to the
									// "other_messages" store.
									if (m.index != -1)
									{
										TortenorMIDlet.saveRecord(m, "other_messages");
									}
									refreshScreen(-4, "#msg_" + messageId);
								}
							}
						}
					}
				}
				else if (t.equals("deletemessage"))
				{
					int count = p.size();
					for (int i = 0; i < count; i++)
					{
						Item it = p.getItem(i);
						// Each type-6 Label's value is the id of a message to delete. A
						// non-numeric value leaves -1, and the item is skipped.
						if (it.type == 6)
						{
							int messageId = -1;
							try
							{
								messageId = Integer.parseInt(((Label) it).getValue());
							}
							catch (NumberFormatException x)
							{
							}
							if (messageId != -1)
							{
								Link m = Link.find(messageId);
								if (m != null)
								{
									Link.remove(messageId);
									// Skipped in cancel mode, and whenever the folder entry is not
									// current or shows another screen; in those cases only the
									// message and folder screens are refreshed.
									ConversationRegistry entry = ConversationRegistry.find(-4);
									String msgPath = "#msg_" + m.id;
									if (!MainCanvas.isCancelMode() && entry != null
											&& entry.equals(ConversationRegistry.current())
											&& entry.getScreen() != null
											&& msgPath.equals(entry.getScreen().title))
									{  // the deleted message is on screen, so go back to its folder
										TortenorMIDlet.instance.loadRequest(new Envelope("text",
												"#folder_" + m.folderId, null, false));
									}
									else
									{
										refreshScreen(-4, "#msg_" + m.id);
										refreshScreen(-4, "#folder_" + m.folderId);
									}
								}
							}
						}
					}
				}
				else if (t.equals("messagereceived"))
				{
					int messageId = 0;
					try
					{
						// The id comes from the subtitle, and 0 doubles as "missing or not a
						// number". The Link is looked up before it is removed, so its folder is
						// still known for the refresh.
						messageId = Integer.parseInt(p.subtitle);
					}
					catch (NumberFormatException x)
					{
					}
					if (messageId != 0)
					{
						Link m = Link.find(messageId);
						Link.remove(messageId);
						if (m != null)
						{
							refreshScreen(-4, "#msg_" + m.id);
							refreshScreen(-4, "#folder_" + m.folderId);
						}
					}
				}
				else if (t.equals("movemessage"))
				{
					int count = p.size();
					for (int i = 0; i < count; i++)
					{
						Item it = p.getItem(i);
						if (it.type == 6)
						{
							Label label = (Label) it;
							// The label holds the message id and the value holds the target folder
							// id. Unlike the other handlers, these parses are not guarded.
							Link m = Link.find(Integer.parseInt(label.label));
							Category folder = Category.find(Integer.parseInt(label.getValue()));
							if (m != null && folder != null)
							{
								Category oldFolder = Category.find(m.folderId);
								if (oldFolder != null)
								{
									oldFolder.removeChild(m);
								}
								folder.addChild(m);
								// A folder's kind serves as its id here, and it is the same number
								// used in "#folder_" paths.
								m.folderId = folder.kind;
								refreshScreen(-4, "#msg_" + m.id);
								refreshScreen(-4, "#folder_" + folder.kind);
								if (oldFolder != null)
								{
									refreshScreen(-4, "#folder_" + oldFolder.kind);
								}
							}
						}
					}
				}
				else if (t.equals("updatefolder"))
				{
					int folderId = -1;
					try
					{
						// The folder id comes from the subtitle and the name from the footer. A
						// non-numeric subtitle leaves -1, and nothing changes.
						folderId = Integer.parseInt(p.subtitle);
					}
					catch (NumberFormatException x)
					{
					}
					if (folderId > -1)
					{
						Category folder = Category.find(folderId);
						String name = p.footer;
						if (folder != null)
						{
							if (name == null)
							{  // no name, so the folder was deleted
								Category.unregister(folderId);
							}
							else
							{
								folder.label = name;
							}
						}
						else
						{
							// An unknown id is registered with whatever the footer holds.
							Category.register(folderId, name);
						}
						refreshScreen(-4, "#folders");
						refreshScreen(-4, "#folder_" + folderId);
					}
				}
			}
		}
		// update contacts
		else if (t.equals("updateContacts"))
		{  // update instant message contacts list
			boolean shouldRefresh = false;
			for (int i = 0; i < p.size(); i++)
			{
				Item q = p.getItem(i);
				// Only type-13 items are contacts, and null entries are skipped.
				if (q == null || q.type != 13)
				{ continue; }
				Contact2 c = (Contact2) q;
				Contact2 z = Contact2.findMatch(c);
				if (z == null)
				{
					// An unknown contact arriving with status 20 is not stored.
					if (c.status != 20)
					{
						// new contact
						Contact2.store(c);
						shouldRefresh = true;
					}
				}
				else
				{  // something has changed, update object
					// Status and nick are compared separately. A nick-only change retitles
					// conversations without announcing a status line, and it leaves shouldRefresh
					// false, so the contact list is not reloaded.
					boolean stateChanged = z.status != c.status;
					boolean nickChanged = !c.nick.equals(z.nick);
					if (!stateChanged && !nickChanged)
					{ continue; }  // unchanged

					if (stateChanged)
					{
						z.setStatus(c.status, c.statusText);
						if (z.status == 20)
							z.clearDetails();

						shouldRefresh = true;
					}
					if (nickChanged)
					{ z.setNick(c.nick); }

					// Every conversation containing the changed contact is updated, and the
					// visible one is redrawn.
					for (int j = 0; j < conversations.size(); j++)
					{
						Conversation g = (Conversation) conversations.elementAt(j);
						if (g != null && g.hasParticipant(z))
						{
							if (stateChanged)
							  g.announceStatus(z);
							if (nickChanged)
							  g.updateTitle();
							if (g.tabId == ConversationRegistry.current().id)
							{ refreshView(); }
						}
					}
				}
			}

			if (shouldRefresh)
			{
				refreshScreen(-1, "@contacts");
			}
		}
		// update account
		else if (t.equals("updateAccount"))
		{  // connection-state update
			int accountId = -1;
			try
			{
				// The account id comes from the subtitle, and a non-numeric value stays -1.
				// showBack tells connect from disconnect, and the footer carries the text shown to
				// the user.
				accountId = Integer.parseInt(p.subtitle);
			}
			catch (NumberFormatException x)
			{
			}
			if (p.showBack)
			{  // account has connected
				setAccountConnected(accountId, true);
				// notify conversations of new connection
				for (int i2 = 0; i2 < conversations.size(); i2++)
				{
					Conversation conversation = (Conversation) conversations.elementAt(i2);
					// Only conversations on this account that still have participants are brought
					// back online.
					if (conversation != null && conversation.network == accountId && conversation.participantCount() > 0)
					{
						conversation.offline = false;
						conversation.addLine(new LabelItem("system", p.footer, null, true));
						if (conversation.tabId == ConversationRegistry.current().id)
						{ refreshView(); }
					}
				}
				// show text in form
				if (p.footer != null && p.footer.length() > 0)
				{
					MainCanvas.showMessage(p.footer, new Envelope("chat", "@contacts"), true);
				}
			}
			else
			{  // account has disconnected
				setAccountConnected(accountId, false);
				// notify conversations of disconnection
				if (p.footer != null && p.footer.length() > 0)
				{
					for (int i2 = 0; i2 < conversations.size(); i2++)
					{
						Conversation conversation = (Conversation) conversations.elementAt(i2);
						if (conversation != null && conversation.network == accountId)
						{
							conversation.offline = true;
							conversation.addLine(new LabelItem("system", p.footer, null, true));
							if (conversation.tabId == ConversationRegistry.current().id)
							{ refreshView(); }
						}
					}
				}
				// remove contacts for disconnected account
				Vector contacts = Contact2.getAll();
				// Walks backwards so that removing an element never shifts one not yet visited.
				for (int i2 = contacts.size() - 1; i2 > -1; i2--)
				{
					if (((Contact2) contacts.elementAt(i2)).accountId == accountId)
					{ contacts.removeElementAt(i2); }
				}
				refreshScreen(-1, "@contacts");
				if (p.footer != null && p.footer.length() > 0)
				{
					MainCanvas.showHint(p.footer, null);
				}
			}
		}
		else if (t.equals("ad"))
		{  // ad from the server
			// An empty form clears the advert. A GraphicItem first item becomes the advert, taking
			// decoded bytes from a following type-16 item when one is present, and is then queued
			// for the image cache. Any other first item is used as the advert as it is.
			if (p.size() == 0)
			{
				Conversation.advert = null;
			}
			else if (p.getItem(0) instanceof GraphicItem)
			{
				GraphicItem img = (GraphicItem) p.getItem(0);
				Conversation.advert = img;
				if (p.size() > 1 && p.getItem(1).type == 16)
				{
					byte[] bytes = ((GraphicItem) p.getItem(1)).data;
					img.setImage(Image.createImage(bytes, 0, bytes.length));
				}
				ImageCache.enqueue(img);
				ImageCache.wake();
			}
			else
			{
				Conversation.advert = p.getItem(0);
			}
			// Every open conversation then refreshes its own copy of the advert.
			updateAds();
		}
		else
		{
			// Any other title is tried as a chat session id. A title that is not a number is
			// ignored.
			int sessionId = 0;
			boolean gotInt = false;
			try
			{
				sessionId = Integer.parseInt(t);
				gotInt = true;
			}
			catch (NumberFormatException x)
			{
			}
			if (gotInt)
			{  // the path is the id of a chat session
				Conversation g = findConversation(sessionId);
				// typing notification
				if (p.subtitle.equals("typing"))
				{
					if (g != null)
					{
						// With showBack set, the footer text becomes the typing indicator;
						// otherwise the indicator is cleared.
						g.setTyping(p.showBack ? p.footer : null);
					}
				}
				// new message
				else
				{
					boolean notify = false;
					if (g != null)
					{  // there is an open conversation with this id
						// A numeric footer replaces the session id, and showBack then gives
						// invitability. A non-numeric footer leaves both unchanged, because the
						// invitable check sits inside the same try.
						if (p.footer != null && p.footer.length() > 0)
						{  // look for change in network condition
							try
							{
								g.sessionId = Integer.parseInt(p.footer);
								if (g.invitable != p.showBack)
								{
									// change in invite compatability (one-2-many)
									g.invitable = p.showBack;
									refreshScreen(g.tabId, null);
								}
							}
							catch (NumberFormatException x)
							{
							}
						}
						// add any new contacts to the conversation
						String src = "";
						for (int i2 = 0; i2 < p.size(); i2++)
						{
							Item it = p.getItem(i2);
							// Type-13 contacts join the conversation, or leave it when their
							// status is 20. A type-14 label is a line from someone, so it sets
							// notify. Every other item is appended as a line.
							switch (it.type)
							{
								case 13:
									Contact2 c = (Contact2) it;
									if (c.status == 20)
									{
										g.removeParticipant(c);
									}
									else
									{
										g.addParticipant(c);
									}
									break;
								case 14:
									// label of who this message is from
									LabelItem lbl = (LabelItem) it;
									src = " from " + lbl.prefix;
									g.addLine(lbl);
									notify = true;
									break;
								default:  // image, etc.
									g.addLine(it);
									break;
							}
						}
						// A conversation closed earlier by closeConversation is revived with a
						// fresh id from Conversation.idCounter, which then counts down. For
						// example, a counter at -3 gives sessionId -3 and leaves -4.
						if (!g.active)
						{
							g.active = true;
							g.sessionId = Conversation.idCounter--;
						}
						// register the conversation if it isn't yet
						if (ConversationRegistry.find(g.tabId) == null)
						{
							g.tabId = new ConversationRegistry(g).id;
						}

						// notify user of new message if on another page
						if (notify && !MainCanvas.currentPage.equals(g))
						{
							MainCanvas.showMessage("Instant message" + src +
									". Push right to view.", new Envelope("chat", "@con_" + g.sessionId), true);
						}
						// if on conversation page, redraw
						if (MainCanvas.currentPage.equals(g))
						{
							refreshView();
						}
					}
					else
					{
						// message from new contact, so begin new conversation
						boolean multiChat = p.showBack;
						String src = "";
						for (int i2 = 0; i2 < p.size(); i2++)
						{
							Item it = p.getItem(i2);
							switch (it.type)
							{
								case 13:
									Contact2 c = (Contact2) it;
									Contact2 known = Contact2.findMatch(c);
									if (known != null)
									{ c = known; }
									if (g == null)
									{
										g = new Conversation(sessionId, c.accountId, multiChat);
									}
									g.addParticipant(c);
									break;
								case 14:
									if (g != null)
									{
										LabelItem lbl = (LabelItem) it;
										src = " from " + lbl.prefix;
										g.addLine(lbl);
									}
									break;
								default:
									if (g != null)
									{ g.addLine(it); }
									break;
							}
						}
						if (g != null)
						{
							conversations.addElement(g);
							String msg = "Instant message" + src +
									". Push direction pad right to view now.";
							MainCanvas.showMessage(msg, new Envelope("chat", "@con_" + g.sessionId), true);
						}
					}
				}
			}
		}
	}

	private static void refreshScreen(int sessionId, String path)
	{
		ConversationRegistry entry;
		try
		{
			entry = ConversationRegistry.find(sessionId);
			// only refresh if appropriate screen is current, unless unspecified
			if (entry != null && (path == null || path.equals(entry.getScreen().title)))
			{
				if (entry.equals(ConversationRegistry.current()))
				{
					if (!MainCanvas.isCancelMode())
					{
						if (entry.getScreen() instanceof Conversation)
							TortenorMIDlet.instance.loadRequest(new Envelope(
									entry.getScreen().screenId,
									"@con_" + ((Conversation) entry.getScreen()).sessionId, null, false));
						else
							TortenorMIDlet.instance.loadRequest(new Envelope(
									entry.getScreen().screenId,
									entry.getScreen().title, null, false));
					}
				}
				else
				{
					// some other screen is current, so set flag to update screen
					// the next time it is selected
					entry.stale = true;
				}
			}
		}
		catch (Exception x)
		{
		}
	}

	/**
	 * Finds an existing conversation page for the given conversation ID if there is one.
	 */
	public static FormScreen findConversationScreen(int conversationId)
	{
		// An id of 0 searches nothing. A match on either sessionId or id also becomes
		// currentConversation. No match yields a placeholder screen under the same "@con_" path.
		FormScreen screen = null;
		Conversation conv = null;
		if (conversationId != 0)
		{
			// check open conversation screens
			for (int i = 0, n = conversations.size();
								conv == null && i < n; i++)
			{
				Conversation g = (Conversation) conversations.elementAt(i);
				if (g != null && g.sessionId == conversationId
						|| g.id == conversationId)
				{
					conv = g;
				}
			}
		}
		if (conv != null)
		{
			screen = conv;
			currentConversation = conv;
		}
		else
		{
			// set content to notify user
			Item[] items = new Item[]{new Label2(
					"The selected conversation could not be found.", true, 4)};
			screen = new FormScreen("chat", "@con_" + conversationId,
					"Conversation not found", true, null, items, false);
		}
		return screen;
	}

	public static FormScreen resolveRequest(Envelope envelope)
	{
		// The path must be non-empty, because its first character is read. Branches that leave f
		// null fall through to a network fetch on the worker thread, or to the MIDlet's queue on
		// any other thread, in which case null is returned.
		FormScreen f = null;
		String path = envelope.text;
		boolean irc = "irc".equals(envelope.channel);
		int accountId = 0;
		if (path.charAt(0) == '@')
		{
			// chat-specific screen
			if (path.startsWith("@con_"))
			{
				// restart existing conversation
				f = findConversationScreen(
						parseIdSuffix(path, "@con_".length()));
			}
			else if (irc && path.equals("@chatrooms"))
			{  // IRC chatrooms list screen
				// The chatroom list is fetched only on the worker thread. On any other thread f
				// stays null, and the request is queued below. A failed fetch returns null without
				// publishing anything.
				if (TortenorMIDlet.isWorkerThread())
				{
					f = TortenorMIDlet.fetchPage(envelope);
					if (f == null)
					{
						return null;
					}
					f.commandButton = FormScreen.emptyButton;
				}
			}
			else if (!irc && path.equals("@contacts"))
			{  // instant messaging contact list
				f = buildContactsScreen();
			}
			else if (!irc && path.startsWith("@in_"))
			{  // sign into (connect to) an account
				// Everything after "@in_" is sent as the account name. The contact screen is shown
				// at once and lists contacts only after an updateAccount push marks the account
				// connected.
				String accountName = path.substring("@in_".length());
				Item[] items = new Item[]{Label.createSimple("account", accountName)};
				Outbox.send(new Envelope("chat", "signin", items));
				f = buildContactsScreen();
			}
			else if (path.startsWith("@chat_"))
			{  // begin chatting
				// A probe Contact2 built from the id is matched first against the focusable items
				// of the current page, then, except for IRC, against the stored contacts. A match
				// opens or reuses a conversation without publishing here.
				String cid = path.substring("@chat_".length());
				Contact2 x = new Contact2(cid, cid, irc ? 200 : 0,
						null, 0, null, null);
				Contact2 c = (Contact2) FormScreen.findFocusable(MainCanvas.currentPage, x, true);
				if (c == null && !irc)
				{ c = Contact2.findMatch(x); }
				if (c != null)
				{
					return openConversationWith(c);
				}
				// an error occurred, so display error message
				Item[] items = new Item[]{new Label2(
						"It has not been possible to start a conversation.")};
				f = new FormScreen(envelope.channel, path, "Conversation error", true, null, items);
			}
			else if (!irc && path.startsWith("@out_"))
			{  // sign out of (disconnect from) an account
				// A non-numeric suffix gives id 0. The server is told first, then local account
				// state, conversations and contacts for that id are dropped.
				int id = parseIdSuffix(path, "@out_".length());
				Item[] items = new Item[]{Label.createSimple("account", Integer.toString(id))};
				Outbox.send(new Envelope("chat", "signout", items));
				setAccountConnected(id, false);
				// remove conversations for the account
				for (int i2 = conversations.size() - 1; i2 >= 0; i2--)
				{
					Conversation conversation = (Conversation) conversations.elementAt(i2);
					if (conversation != null && conversation.network == id)
					{
						ConversationRegistry entry =
								ConversationRegistry.findFor(conversation);
						if (entry != null)
						{
							entry.dismiss();
						}
						conversations.removeElementAt(i2);
					}
				}
				// remove contacts from disconnected account
				Contact2.removeForAccount(id);
				f = buildContactsScreen();
			}
			else if (path.equals("@conv_contacts"))
			{  // contact list for a conversation
				Item[] items;
				// Needs currentConversation to be set. Zero participants, or one with status 40,
				// gives the alone message. On networks other than 200 each participant takes two
				// labels, so 3 participants give 6 items. On network 200, slot 0 holds the
				// instruction and participants from index 1 fill the rest.
				int count = currentConversation.participantCount();
				if (count == 0 || (count == 1 && currentConversation.getParticipant(0).status == 40))
				{
					items = new Item[]{new Label2("You're the only person here.")};
				}
				else if (currentConversation.network != 200)
				{
					items = new Item[count * 2];
					for (int i = 0; i < count; i++)
					{
						Contact2 contact = currentConversation.getParticipant(i);
						items[i * 2] = new Label2(contact.nick, true, 4);
						items[i * 2 + 1] = new Label2(contact.address, false, 8);
					}
				}
				else
				{
					items = new Item[count];
					items[0] = new Label2("Select a contact to see the available options.");
					for (int i = 1; i < count; i++)
					{
						items[i] = currentConversation.getParticipant(i);
					}
				}
				f = new FormScreen("chat", "@conv_contacts", "Who's Chatting", true, null, items, true);
				f.commandButton = new ButtonItem(null, "@con_" + currentConversation.sessionId);
			}
			else if (path.equals("@invite"))
			{  // invite a contact to a conversation
				if (currentConversation != null)
				{
					Item[] items;
					if (currentConversation.invitable)
					{  // compatible
						int n = currentConversation.network;
						Vector contacts = Contact2.getAll();
						Vector availableContacts = new Vector();
						// make a list of contacts that can be invited
						int count = contacts.size();
						for (int i = 0; i < count; i++)
						{
							Contact2 ctx = (Contact2) contacts.elementAt(i);
							// Only contacts of the conversation's own account, with status 10 or
							// 30, that are not already present are offered. Each button's path is
							// "@invite_" followed by the contact's address.
							if (ctx.accountId == n &&
									(ctx.status == 10
									|| ctx.status == 30)
									&& !currentConversation.hasParticipant(ctx))
							{
								availableContacts.addElement(ctx);
							}
						}
						if (availableContacts.size() == 0)
						{
							items = new Item[]{new Label2(
									"There are no contacts who can currently be invited into this conversation.")};
						}
						else
						{
							count = availableContacts.size();
							items = new Item[count + 1];
							items[0] = new Label2(
									"Select a contact to invite them into this conversation");
							for (int i = 0; i < count; i++)
							{
								Contact2 ctx = (Contact2) availableContacts.elementAt(i);
								items[i + 1] = new ButtonItem(ctx.nick,
										"@invite_" + ctx.address);
							}
						}
					}
					else
					{
						items = new Item[]{new Label2(
								"It is not possible to invite other contacts into this conversation.")};
					}
					f = new FormScreen("chat", "@invite", "Invite a Contact", true, null, items, true);
					f.commandButton = new ButtonItem(null, "@con_" + currentConversation.sessionId);
				}
			}
			else if (path.startsWith("@invite_") && currentConversation != null)
			{
				String cid = path.substring("@invite_".length());
				// The probe uses the current conversation's network, so only a contact on that
				// network can match. It is sent as the sole item to the conversation's session,
				// and the transcript is shown again.
				Contact2 invitee = Contact2.findMatch(
						new Contact2(cid, cid, currentConversation.network, null, 0, null, envelope.channel));
				if (invitee != null)
				{
					Item[] items = new Item[]{invitee};
					Outbox.send(new Envelope(currentConversation.screenId, Integer.toString(currentConversation.sessionId), items));
				}
				f = currentConversation;  // transcript
			}
		}
		if (f == null)
		{  // request network fetch
			if (TortenorMIDlet.isWorkerThread())
			{
				f = TortenorMIDlet.fetchPage(envelope);
			}
			else
			{
				TortenorMIDlet.instance.queueRequest(envelope);
			}
		}
		if (f != null)
		{
			// set history id for page
			if (f.tabId == 0)
			{
				f.tabId = ConversationRegistry.kindOf(f);
				if (f.tabId == 0)
				{
					ConversationRegistry conRef = new ConversationRegistry(f);
					f.tabId = conRef.id;
				}
			}
			publishScreen(envelope, f);
		}
		return f;
	}

	private static FormScreen buildContactsScreen()
	{
		FormScreen screen = null;
		Item[] items = null;
		// Built only while connected with at least one signed-in account. Contacts with status 10
		// or 30 are listed, and a heading is added whenever a contact's group differs from the
		// last heading. Groups A, A, B, A therefore give headings A, B, A.
		if (connected && connectingAccounts.size() != 0)
		{  // scan contacts to create contact items
			int count;
			Vector contacts = Contact2.getAll();
			Vector items2 = new Vector();
			String tag = null;
			Contact2 c;
			for (int i = 0, n = contacts.size(); i < n; i++)
			{
				c = (Contact2) contacts.elementAt(i);
				if (c.status == 10
						|| c.status == 30)
				{
					// add a group heading when the group changes
					if (c.group != null && !c.group.equals(tag))
					{
						tag = c.group;
						items2.addElement(new Label2(tag, true, 4));
					}
					items2.addElement(c);
				}
			}

			// The heading and accounts button are inserted at positions 0 and 1, so they come
			// before all contacts.
			if ((count = items2.size()) == 0)
			{
				// set content to notify user
				items = new Item[3];
				items[0] = new Label2("Instant Messaging Online Contacts", true, 1);
				items[1] = new Label2(
						"You have no online contacts, or they are currently being loaded.");
				items[2] = new ButtonItem("IM Accounts",
						8, null, "1", 1, false);
			}
			else
			{
				items2.insertElementAt(new Label2("Instant Messaging Online Contacts", true, 1), 0);
				items2.insertElementAt(new ButtonItem("IM Accounts",
						8, null, "1", 1, false), 1);
				items = new Item[items2.size()];
				items2.copyInto(items);
			}
		}
		else
		{  // set content to notify user
			items = new Item[3];
			items[0] = new Label2("Instant Messaging", true, 1);
			items[1] = new Label2(
					"You are not currently connected to any messaging network.");
			items[2] = new ButtonItem("IM Accounts",
					8, null, "1", 1, false);
		}
		screen = new FormScreen("chat", "@contacts", "Instant Messaging Contacts", true, "@contacts", items);
		screen.commandButton = FormScreen.emptyButton;
		return screen;
	}

	public static Conversation openConversationWith(Contact2 contact)
	{
		// For a status-40 contact, reuses an active conversation whose first participant equals
		// it, and closes active ones led by another status-40 contact along the way. Otherwise it
		// reuses an active conversation whose only participant is the contact. Inactive
		// conversations are never reused here.
		Conversation conv = null;
		int n = conversations.size();
		if (n > 0)
		{
			// find a one-2-one conversation for this contact
			for (int i = 0;
					conv == null && i < n; i++)
			{
				Conversation g = (Conversation) conversations.elementAt(i);
				if (g != null && g.active)
				{
					if (contact.status == 40)
					{
						if (g.participantCount() > 0 && g.getParticipant(0).equals(contact))
						{
							conv = g;
						}
						else if (g.participantCount() > 0 && g.getParticipant(0).status == 40)
						{
							// first contact is not the target, so close it
							closeConversation(g);
							// closeConversation removes only network-200 conversations from the
							// vector; the size check detects that. For example, with n 3 and i 1
							// removed, n becomes 2 and i becomes 0, and the loop's increment
							// revisits slot 1, now holding the next element.
							if (conversations.size() < n)
							{  // a chatroom leaves the list: the next one is now at i
								n--;
								i--;
							}
						}
					}
					else if (g.participantCount() == 1 && g.getParticipant(0).equals(contact))
					{
						conv = g;
					}
				}
			}
		}
		if (conv != null)
		{
			// start existing conversation
			currentConversation = conv;
			showConversation(conv);
		}
		else
		{
			// create new conversation
			currentConversation = new Conversation(contact.accountId);
			currentConversation.addParticipant(contact);
			conversations.addElement(currentConversation);
			// register active conversation
			ConversationRegistry.register(
					currentConversation.tabId, currentConversation);
			// A status-40 contact is sent to the server at once and the transcript is shown. Any
			// other contact waits for the first line typed in the compose box.
			if (contact.status == 40)
			{  // send the first message immediately
				Outbox.send(new Envelope(currentConversation.screenId,
						Integer.toString(currentConversation.sessionId),
						new Item[]{contact}));
				showConversation(currentConversation);
			}
			else
			{  // wait to compose message
				showComposeBox();
			}
		}
		return currentConversation;
	}

	public static void showConversation(Conversation c)
	{
		// Registering again is needed because closing dismisses the entry, and the page is then
		// shown.
		currentConversation = c;
		ConversationRegistry.register(c.tabId, c);
		TortenorMIDlet.showPage(c);
	}

	public static void closeConversation(Conversation conv)
	{
		if (conv != null)
		{
			// Network-200 conversations leave the list. Others are emptied and deactivated but
			// kept, so a later message for them can revive them in handleIncomingMessage.
			if (conv.network == 200)
			{
				// remove conversation from conversations vector
				boolean removed = false;
				for (int i = conversations.size() - 1;
								!removed && i > -1; i--)
				{
					if (conv == conversations.elementAt(i))
					{
						conversations.removeElementAt(i);
						removed = true;
					}
				}
			}
			else
			{
				conv.clearLines();
				conv.active = false;
			}

			// Only positive session ids are reported to the server with a type-3 envelope.
			if (conv.sessionId > 0)
			{  // send close message to server
				Outbox.send(new Envelope(
						(byte) 3, conv.screenId,
						Integer.toString(conv.sessionId)));
			}
			ConversationRegistry entry = ConversationRegistry.find(conv.tabId);
			if (entry != null)
				entry.dismiss();
			if (conv == currentConversation)
			{
				currentConversation = null;
			}
		}
	}

	public static void closeConversations(boolean chatroomOnly)
	{
		int i;
		for (i = conversations.size() - 1; i > -1; i--)
		{  // remove from the end first to keep indices valid
			Conversation conv = (Conversation) conversations.elementAt(i);
			// With chatroomOnly true, only network-200 conversations are closed. With false, only
			// the others are. A single call never closes both kinds.
			if (conv != null && chatroomOnly == (
					conv.network == 200))
			{
				if (conv.sessionId > 0)
				{  // send close message to server
					Outbox.send(new Envelope(
							(byte) 3, conv.screenId,
							Integer.toString(conv.sessionId)));
				}
				conv.clearLines();
				conversations.removeElement(conv);
				ConversationRegistry entry = ConversationRegistry.find(conv.tabId);
				if (entry != null)
					entry.dismiss();
				if (conv == currentConversation)
				{
					currentConversation = null;
				}
			}
		}
	}

	private static void setAccountConnected(int accountId, boolean signedIn)
	{
		// Vector.indexOf compares with equals, so a new Integer for the same id finds the stored
		// one. Adding is skipped for an id already present, and removing an absent id does
		// nothing.
		Integer aid = new Integer(accountId);
		if (signedIn)
		{
			if (connectingAccounts.indexOf(aid) == -1)
			{ connectingAccounts.addElement(aid); }
		}
		else
		{
			int index = connectingAccounts.indexOf(aid);
			if (index > -1 && index < connectingAccounts.size())
			{ connectingAccounts.removeElementAt(index); }
		}
	}

	public static void showComposeBox()
	{
		// Nothing happens for an offline conversation or when none is current.
		if (currentConversation != null && !currentConversation.offline)
		{
			composeBox.setString("");	// MicroEmulator 2.0.4 fails on null

			TortenorMIDlet.show(composeBox);
			// The type-1 envelope is sent only in socket mode for a server-known chat session.
			// commandAction's cancel branch sends the type-2 counterpart under the same
			// conditions.
			if (useSocket && currentConversation.sessionId > 0
									&& "chat".equals(currentConversation.screenId))
			{
				Outbox.send(new Envelope(
						(byte) 1, currentConversation.screenId,
						Integer.toString(currentConversation.sessionId)));
			}
		}
	}

	public static void updateAds()
	{
		// Pushes the current Conversation.advert into every open conversation after an "ad" form.
		int i = 0;
		int ct = conversations.size();
		Conversation conv;
		for (; i < ct; i++)
		{
			conv = (Conversation) conversations.elementAt(i);
			if (conv != null)
			{	conv.refreshAdvert();	}
		}
	}

	/**
	 * Handles '#' message paths. Every screen it publishes gets tab id -4, the id refreshScreen
	 * uses for folder screens.
	 */
	public static FormScreen resolveFolderRequest(Envelope envelope)
	{
		FormScreen f = null;
		String path = envelope.text;
		if (path.equals("#folders"))
		{
			f = buildFoldersScreen(path);
		}
		else if (path.startsWith("#compose"))
		{
			// The text after the first underscore becomes the recipient. For example "#compose_A
			// <5>" gives "A <5>", while "#compose" or "#compose_" gives none.
			int i = path.indexOf('_');
			if (i > -1 && i + 1 < path.length())
			{
				String to = path.substring(i + 1);
				f = buildComposeScreen(to, null, null);
			}
			else
			{
				f = buildComposeScreen(null, null, null);
			}
		}
		else if (path.equals("#send"))
		{
			f = sendMessage(envelope);
		}
		else if (path.startsWith("#msg_"))
		{
			f = buildMessageScreen(path);
		}
		else if (path.startsWith("#del_"))
		{
			String returnPath = null;
			Link link = findMessage(path, "#del_".length());
			if (link == null)
			{
				returnPath = "#folders";
			}
			else
			{
				returnPath = "#folder_" + link.folderId;
				// A negative id is removed locally only. Other ids go to the server, and the local
				// copy goes when the server's deletemessage push arrives. The folder screen is
				// then built by a recursive call.
				if (link.id < 0)
				{  // not yet known to the server
					Link.remove(link.id);
				}
				else
				{
					Outbox.send(new Envelope("text", "deletemessage",
							new Item[]{
								Label.createSimple("", Integer.toString(link.id))
							}));
				}
			}
			f = resolveFolderRequest(new Envelope("text", returnPath));
		}
		else if (path.startsWith("#reply_"))
		{  // path = "#reply_x <y>"
			// The address text is parsed into recipients by Contact.parseList in
			// buildComposeScreen.
			String address = path.substring("#reply_".length());
			f = buildComposeScreen(address, null, null);
		}
		else if (path.startsWith("#forward_"))
		{
			// The id must be numeric and the message must exist. The text of the last type-3 part
			// and the data of the last type-16 part are what get passed on.
			Link m = Link.find(Integer.parseInt(path.substring("#forward_".length())));
			Item it;
			String body = null;
			byte[] image = null;
			for (int i = 0; i < m.parts.length; i++)
			{
				it = m.parts[i];
				if (it.type == 3)
				{
					body = TextLayout.textOf(((Label2) it).text);
				}
				else if (it.type == 16)
				{
					image = ((GraphicItem) it).data;
				}
			}
			f = buildComposeScreen(null, body, image);    // (forwarding)
		}
		else if (path.startsWith("#move_"))
		{  // move the given message to another folder
			Link m = findMessage(path, "#move_".length());
			if (m != null)
			{
				// Two hidden labels carry the message and old folder ids into the form, so the
				// "#moveto_" request gets them back in its envelope lines.
				Category[] folders = Category.getAll(true);
				Item[] items = new Item[folders.length + 3];
				items[0] = new Label2("Select the folder to move the message to.");
				items[1] = Label.createSimple("messageid", Integer.toString(m.id));
				items[2] = Label.createSimple("oldfolderid", Integer.toString(m.folderId));
				for (int i = 0; i < folders.length; i++)
				{
					items[i + 3] = new ButtonItem(folders[i].label,
							4, null,
							"#moveto_" + folders[i].kind, 4, false);
				}
				f = new FormScreen("text", path, "Move Message to...", true, null, items, false);
				f.commandButton = new ButtonItem(null, "#msg_" + m.id);
			}
			else
			{
				Item[] items = new Item[]{new Label2("The message could not be found.")};
				f = new FormScreen("text", path, "Message not found", true, null, items);
			}
		}
		else if (path.startsWith("#moveto_"))
		{  // perform the move operation
			Category folder = Category.find(parseIdSuffix(path, "#moveto_".length()));
			// Sends one movemessage request per "messageid" label, and the local move waits for
			// the server's movemessage push. Without an "oldfolderid" label, f stays null and the
			// path is fetched from the network.
			if (folder != null && envelope.lines != null)
			{
				Item it;
				Label label;
				int oldFolderId = -1;
				for (int i = 0; i < envelope.lines.length; i++)
				{
					it = envelope.lines[i];
					if (it.type == 6)
					{
						label = (Label) it;
						if (label.label.equals("messageid"))
						{
							Outbox.send(new Envelope("text", "movemessage", new Item[]{
										Label.createSimple(label.getValue(), Integer.toString(folder.kind))
									}));
						}
						else if (label.label.equals("oldfolderid"))
						{
							oldFolderId = Integer.parseInt(label.getValue());
						}
					}
				}
				if (oldFolderId != -1)
				{  // go back to old folder
					f = resolveFolderRequest(new Envelope("text", "#folder_" + oldFolderId));
				}
			}
			else
			{
				Item[] items = new Item[]{
					new Label2("The message could not be moved.")
				};
				f = new FormScreen("text", path, "Cannot move message", true, null, items);
			}
		}
		else if (path.startsWith("#folder_"))
		{
			// A non-numeric suffix gives 0, which normally finds no folder.
			int folderId = parseIdSuffix(path, "#folder_".length());
			Category folder = Category.find(folderId);
			Vector items2 = new Vector();
			if (folder == null)
			{
				Item[] items = new Item[]{
					new Label2("The selected folder ("
							+ folderId + ") could not be found.")
				};
				f = new FormScreen("text", path, "Folder not found", true, null, items);
			}
			else
			{
				int count;
				Link link;
				if ((count = folder.childCount()) == 0)
				{
					items2.addElement(new Label2("No messages"));
				}
				else
				{
					for (int i = 0; i < count; i++)
					{
						link = folder.childAt(i);
						// Children that are null or no longer in the Link table are left out of
						// the list.
						if (link == null)
							continue;
						if (Link.find(link.id) == null)
						{
							continue;
						}
						else
						{
							String s = link.isIncoming() ? link.sender : link.recipient;
							s = extractDisplayName(s);

							// Unread inbox messages are marked with a "** " prefix and their
							// button flag is set.
							boolean isUnread = link.folderId == 1
									&& (link.flags & 2) != 2;
							if (isUnread)
							{
								s = "** " + s;
							}
							items2.addElement(new ButtonItem(s,
								4, link.subject,
								"#msg_" + link.id, 1, isUnread));
						}
					}
				}
				if (folder.deletable)
				{  // folder can be deleted
					// The confirmation prompt is shown only for a folder that still holds
					// messages.
					String prompt = (folder.childCount() == 0) ? null :
							"Are you sure you want to delete this folder? Messages in it will be deleted.";
					items2.addElement(new ButtonItem("Delete Folder", 0, null,
							"#delfolder_" + folder.kind, 1, false, prompt));
				}
				items2.addElement(new ButtonItem("View archived messages", "F::" + folderId));
				Item[] items = new Item[items2.size()];
				items2.copyInto(items);
				f = new FormScreen("text", path, folder.label, true, path,
						items, false);
				f.commandButton = ChatController.foldersLink;
			}
		}
		else if (path.startsWith("#sock_"))
		{  // internal page, results are sent directly to server
			// The suffix after "#sock_" is the action name, and the form lines go straight to the
			// server. Nothing is published.
			Outbox.send(new Envelope("text", path.substring("#sock_".length()), envelope.lines));
			return null;
		}
		else if (path.equals("#newfolder"))
		{  // screen for creating a new folder
			Item[] items = new Item[2];
			items[0] = new TextEditor("name", "Folder Name", null, 30, 1, 0);
			items[1] = new ButtonItem("Save", 4,
					null, "#savefolder", 4, true);
			f = new FormScreen("text", path, "New Folder", true, null, items, false);
			f.commandButton = ChatController.foldersLink;
		}
		else if (path.equals("#savefolder"))
		{
			String name = null;
			Item it;
			// Needs envelope.lines to be non-null. The last type-7 editor labelled "name" supplies
			// the folder name. The new folder shows up only after the server's updatefolder push.
			for (int i = 0; i < envelope.lines.length; i++)
			{
				it = envelope.lines[i];
				if (it.type == 7
						&& ((TextEditor) it).label.equals("name"))
				{
					name = ((TextEditor) it).getValue();
				}
			}
			// call socket service to save folder
			if (name != null)
			{
				Item[] items = new Item[]{
					Label.createSimple(null, name)
				};
				Outbox.send(new Envelope("text", "createfolder", items));
			}
			f = buildFoldersScreen(path);
		}
		else if (path.startsWith("#delfolder_"))
		{
			// substring cannot fail once the prefix matched, so folderId is always the suffix,
			// possibly empty.
			String folderId = null;
			try
			{
				folderId = path.substring("#delfolder_".length());
			}
			catch (Exception x)
			{
			}
			// call socket service to delete folder
			if (folderId != null)
			{
				Item[] items = new Item[]{
					Label.createSimple(null, folderId)
				};
				Outbox.send(new Envelope("text", "deletefolder", items));
			}
			f = buildFoldersScreen(path);
		}
		if (f == null)
		{  // request network fetch
			if (TortenorMIDlet.isWorkerThread())
			{
				f = TortenorMIDlet.fetchPage(envelope);
			}
			else
			{
				TortenorMIDlet.instance.queueRequest(envelope);
			}
		}
		if (f != null)
		{
			// set history id for page
			f.tabId = -4;
			publishScreen(envelope, f);
		}
		return f;
	}

	public static void publishScreen(Envelope envelope, FormScreen f)
	{
		// The screen state is recorded in the registry before the page is shown.
		if (f != null)
		{
			// register screen state for this page
			ConversationRegistry.record(envelope, f);
			// keep the focus if the same page is current
			FormScreen currentPage = MainCanvas.currentPage;
			// When the new screen has the same screenId and title as the current page, the focused
			// item is carried over and the scroll clamped. A refresh therefore keeps the user's
			// place.
			if (currentPage != null && f.screenId.equals(currentPage.screenId)
					&& f.title.equals(currentPage.title))
			{
				f.setFocus(currentPage.getFocusedItem(), true, true);
				f.clampScroll();
			}
			TortenorMIDlet.showPage(f);
		}
	}

	private static FormScreen buildFoldersScreen(String returnPath)
	{
		FormScreen f = null;
		// The "not connected" note is added on top, and the list still shows any folders already
		// known.
		Category[] folders = Category.getAll(false);
		Vector items2 = new Vector();

		if (!connected)
		{
			items2.addElement(new Label2("You are not connected."));
		}
		if (folders.length > 0)
		{
			items2.addElement(new ButtonItem("New Message", "#compose"));
			items2.addElement(new ButtonItem("New Folder", 0, null,
					"#newfolder", 1, false));
			for (int i = 0; i < folders.length; i++)
			{
				String name = folders[i].label;
				// if inbox, show number of unread messages
				if (folders[i].kind == 1)
				{
					int incomingCount = 0;
					Category folder = folders[i];
					int count = folder.childCount();
					Link link;
					for (int j = 0; j < count; j++)
					{
						link = folder.childAt(j);
						if (link != null && Link.find(link.id) != null && (link.flags & 2) != 2)
						{
							incomingCount++;
						}
					}
					if (incomingCount > 0)
					{
						name += " <b>( " + incomingCount + " )</b>";
					}
				}
				items2.addElement(new ButtonItem(name,
					"#folder_" + folders[i].kind));
			}
		}
		else
		{  // no folders
			items2.addElement(new Label2(
					"You have no message folders, or they are being downloaded."));
		}

		// add archived message entry
		items2.addElement(new ButtonItem("View archived messages", "M"));
		// add manage contact entry
		items2.addElement(new ButtonItem("Manage Contacts", "+managecontacts"));

		Item[] items = new Item[items2.size()];
		items2.copyInto(items);
		// returnPath decides only the screen's fifth argument: null when it is "#folders", and
		// "#folders" otherwise.
		if (returnPath == null)
		{
			returnPath = "#folders";
		}
		f = new FormScreen("text", "#folders", "Message Folders", true,
				("#folders".equals(returnPath)) ?
						null : "#folders", items);
		f.commandButton = FormScreen.emptyButton;
		return f;
	}

	private static FormScreen buildMessageScreen(String path)
	{
		FormScreen f = null;
		Link m = findMessage(path, "#msg_".length());
		// Any exception while building leaves f null, and the not-found screen is returned.
		if (m != null)
		{  // message
			try
			{
				boolean incoming = m.isIncoming();
				boolean canReply = incoming && m.senderAddress != null;
				Vector items2 = new Vector();
				// add headers
				if (incoming)
				{
					items2.addElement(new Label2("From: " + m.sender, false, 4, false));
				}
				else
				{
					items2.addElement(new Label2("To: " + m.recipient, false, 4, false));
				}
				if (m.date != null)
				{
					items2.addElement(new Label2("Date: " + m.date));
				}
				if (!incoming)
				{  // outgoing
					if ((m.flags & 2) == 2)
					{
						items2.addElement(new Label2("Message received."));
					}
					else
					{
						items2.addElement(new Label2("Message not yet received."));
					}
				}
				items2.addElement(new SeparatorItem(true));
				// Hidden label carrying the message id inside the form.
				items2.addElement(Label.createSimple("generatorid", Integer.toString(m.id)));
				items2.addElement(new ButtonItem("Delete", 0, null,
						"#del_" + m.id, 1, false, "Are you sure you want to delete this message?"));
				if (canReply)
				{
					items2.addElement(new ButtonItem("Reply", 0, null,
							"#reply_" + m.sender + " <" + m.senderAddress + '>',
							1, false));
				}
				items2.addElement(new ButtonItem("Forward", 0, null,
						"#forward_" + m.id, 1, false));
				if (incoming)
				{  // user can move the message
					items2.addElement(new ButtonItem("Move to Folder", 0, null,
							"#move_" + m.id, 1, false));
				}
				for (int i = 0; i < m.parts.length; i++)
				{
					if (m.parts[i].type == 16)
					{  // decode received images
						GraphicItem gi = (GraphicItem) m.parts[i];
						Image image = ImageCache.crossImage;
						try
						{
							// Bytes that fail to decode keep the cross image, so the message still
							// opens.
							image = Image.createImage(
								gi.data, 0, gi.data.length);
						}
						catch (IllegalArgumentException x)
						{  // shown as a failed image
						}
						items2.addElement(new GraphicItem(image, 1, 1));
					}
					else
					{
						items2.addElement(m.parts[i]);
					}
				}
				Item[] items = new Item[items2.size()];
				items2.copyInto(items);
				String title = m.subject != null ? m.subject : "Message";
				f = new FormScreen("text", path, title, true, null, items, false);
				f.commandButton = new ButtonItem(null, "#folder_" + m.folderId);
				// An unread inbox message is marked read by sending its flags with bit 2 set. For
				// example, flags 1 are sent as 3. The local flags change only when the server
				// echoes an updatemessage.
				if ((m.flags & 2) != 2 && m.folderId == 1)
				{
					// mark the message as read
					Item[] update_items = new Item[]{
						Label.createSimple(
								Integer.toString(m.id),
								Integer.toString(m.flags | 2))
					};
					Outbox.send(new Envelope("text", "updatemessage", update_items));
				}
			}
			catch (Exception x)
			{
			}
		}
		if (f == null)
		{
			Item[] items = new Item[]{new Label2("The selected message could not be found.")};
			f = new FormScreen("text", path, "Message not found", true, null, items);
		}
		return f;
	}

	private static FormScreen buildComposeScreen(String to, String subject, byte[] image)
	{
		try
		{
			Vector items2 = new Vector();
			Contact[] contacts = to != null ? Contact.parseList(to) : null;
			items2.addElement(new ContactSelector("to", "To", contacts));
			items2.addElement(new TextEditor("composemessage", "Message", subject, 400, 1, 16));
			// The camera field is added when video capture is supported or when the
			// capture-disabled flag is set.
			if (CameraItem.videoCaptureSupported || CameraItem.captureDisabled)
			{
				items2.addElement(new CameraItem(
						"picture", "Attach Image", false));
			}
			if (smsEnabled)
			{
				// The choice values "0" and "4" become the message flags read back by sendMessage.
				String[] labels = new String[]{
					"Kestrel message",
					"SMS"};
				String[] values = new String[]{
					String.valueOf(0),
					String.valueOf(4)};
				String[] descriptions = new String[]{"", ""};
				items2.addElement(new Choice2("flags", "Send as",
						0,
						labels, values, descriptions, true));
			}
			items2.addElement(new ButtonItem("Send", 4,
					null, "#send", 4, true));
			items2.addElement(new ButtonItem("Send", 0, null,
					"#send", 1, false));
			Item[] items = new Item[items2.size()];
			items2.copyInto(items);
			FormScreen f = new FormScreen("text", "#compose",
					"Compose Message", true, "#compose", items, false);
			f.commandButton = foldersLink;
			composeScreen = f;
			return f;
		}
		catch (Exception x)
		{
			// Any exception while building, for example from parsing the recipient text, gives an
			// error screen instead.
			return new FormScreen("text", "#compose", "Error", true, "#compose",
					new Item[]{new Label2("Error has occured, plese contact Kestrel")}, false);
		}
	}

	private static FormScreen sendMessage(Envelope envelope)
	{
		FormScreen f = null;
		try
		{
			StringBuffer recipients = new StringBuffer();
			int flags = 0;
			String messageBody = null;
			GraphicItem image = null;
			Item it;
			CameraItem ci;
			TextEditor te;
			Choice2 chc;
			// grab elements from fields
			for (int i = 0; i < envelope.lines.length; i++)
			{
				it = envelope.lines[i];
				switch (it.type)
				{
					case 7:
						te = (TextEditor) it;
						if (te.label.equals("composemessage"))
						{
							messageBody = te.getValue();
						}
						break;
					case 10:
						chc = (Choice2) it;
						flags = Integer.parseInt(chc.names[chc.selected]);
						break;
					case 19:
						ContactSelector selector = (ContactSelector) it;
						if (selector.getContactCount() > 0)
						{
							Contact c;
							for (int j = 0; j < selector.getContactCount(); j++)
							{
								c = selector.getContact(j);
								// Recipients are joined as "name <number>" separated by "; ". Two
								// contacts give "A <1>; B <2>", each using the number selected by
								// numberIndex.
								if (j > 0)
								{
									recipients.append("; ");
								}
								recipients.append(c.name);
								recipients.append(" <");
								recipients.append(c.numbers[c.numberIndex]);
								recipients.append('>');
							}
						}
						break;
					case 23:
						ci = (CameraItem) it;
						if (ci.snapshot != null && ci.snapshot.length > 0)
						{
							image = new GraphicItem(ci.fileName, ci.snapshot);
						}
						break;
					default:
						break;
				}
			}
			// create a message, with the body text in the first cell
			// and the image (if there is one) in the second
			Item[] data;
			if (image == null)
			{
				data = new Item[1];
			}
			else
			{
				data = new Item[2];
				data[1] = image;
			}
			data[0] = new Label2(messageBody);
			Link message = new Link(
					Link.sendKind, 2, flags, recipients.toString(), null, null, null, data);
			// save outgoing message to local storage
			Category.find(2).addChild(message);
			TortenorMIDlet.saveRecord(message, "outgoing_messages");
			// send message
			Outbox.send(new Envelope("text", "send", new Item[]{message}));
			f = buildFoldersScreen(envelope.text);
		}
		catch (Exception x)
		{
			Item[] items = new Item[]{
				new Label2("Your message could not be sent. If this persists, "
						+ "please contact support.")
			};
			f = new FormScreen("text", envelope.text, "Could not send", false, null, items);
		}
		return f;
	}

	public void commandAction(Command command, Displayable disp)
	{  // prompt to compose new message in current conversation
		// Only the compose box is handled, and only while a conversation is current.
		if (disp == composeBox)
		{
			if (currentConversation != null)
			{
				if (command == TortenorMIDlet.okCommand)
				{
					// Empty text does nothing, and the compose box stays on screen.
					if (composeBox.getString().length() > 0)
					{
						LabelItem message = new LabelItem(
								"Me", composeBox.getString(), null, false);
						currentConversation.addLine(message);
						Item[] selectedContacts;
						// the message is prefixed by the list of the current recipients
						// while the session id is still negative
						if (currentConversation.sessionId < 0)
						{
							selectedContacts = new Item[currentConversation.participantCount() + 1];
							for (int i = 0; i < currentConversation.participantCount(); i++)
							{
								selectedContacts[i] = currentConversation.getParticipant(i);
							}
							selectedContacts[selectedContacts.length - 1] = message;
						}
						else
						{
							selectedContacts = new Item[]{message};
						}
						showConversation(currentConversation);
						Outbox.send(new Envelope(currentConversation.screenId,
								Integer.toString(currentConversation.sessionId),
								selectedContacts));
					}
				}
				else if (command == TortenorMIDlet.cancelCommand)
				{   // abort
					// Cancelling before any line exists closes the conversation and goes back to
					// the contact list.
					if (currentConversation.getLineCount() == 0)
					{  // nothing was said, so abort conversation
						closeConversation(currentConversation);
						TortenorMIDlet.instance.loadRequest(new Envelope("chat", "@contacts", null, false));
					}
					else
					{
						// show conversation again
						showConversation(currentConversation);
						// send focus release if appropriate
						if (useSocket && currentConversation.sessionId > 0
										&& "chat".equals(currentConversation.screenId))
						{
							Outbox.send(new Envelope(
									(byte) 2, currentConversation.screenId,
									Integer.toString(currentConversation.sessionId)));
						}
					}
				}
			}
		}
	}

	public static void refreshView()
	{
		MainCanvas.refreshScreen();
	}

	public void run()
	{
		try
		{
			// Started by scheduleAction on the worker thread.
			Thread.sleep(500L);  // short delay before starting up
		}
		catch (Exception x)
		{
		}
		connectLoop();
	}

	public static Envelope createLoginRequest(String action)
	{
		// Login fields: identity, the RMA-version and RMA-name app properties, and the HTTP
		// session cookie.
		Item[] items = new Item[]{
			Label.createSimple("i", TortenorMIDlet.ident),
			Label.createSimple("v", TortenorMIDlet.instance.getAppProperty("RMA-version")),
			Label.createSimple("h", TortenorMIDlet.instance.getAppProperty("RMA-name")),
			Label.createSimple("s", Http.sessionCookie)
		};
		return new Envelope("chat", action, items);
	}

	public static Envelope createSyncRequest()
	{
		// A null sender name is sent as an empty string.
		Item[] items = new Item[]{
			Label.createSimple("from", senderName == null ?
					"" : senderName)
		};
		return new Envelope("text", "sync", items);
	}

	private void connectLoop()
	{
		sessionRunning = true;
		boolean running = true;
		// Each pass first empties the Outbox queue, then queues login, sync and any pending
		// request. These are the first items the freshly started writer sends. The loop returns as
		// soon as a pass ends still connected.
		while (!connected && running)
		{
			// clear pending send messages
			Outbox.queue.removeAllElements();
			// Nothing is attempted on a pass while socket mode has no address.
			if (useSocket && serverAddress == null)
			{  // not configured
			}
			else
			{
				try
				{
					if (!connected)
					{
						// send login request to resume session
						Outbox.send(createLoginRequest(pendingAction));
					}

					Envelope env = createSyncRequest();
					if (env != null)
					{
						Outbox.send(env);
					}

					if (pendingRequest != null)
					{
						Outbox.send(pendingRequest);
					}

					// attempt to open socket, and if successful, services socket request queue
					if (!connected)
					{
						if (useSocket)
						{
							// The old writer, reader and socket are stopped and closed before a
							// new socket is opened.
							if (outputWriter != null)
							{
								outputWriter.stop();
								outputWriter = null;
							}
							if (inputReader != null)
							{
								inputReader.stop();
								inputReader = null;
							}
							if (socket != null)
							{
								socket.close();
								socket = null;
							}
							socket = (SocketConnection) Connector.open(serverAddress);
							socket.setSocketOption((byte) 1, 1);
							connected = true;
							if (outputWriter == null || !outputWriter.isRunning())
							{
								outputWriter = new Outbox(socket.openDataOutputStream());
								new Thread(outputWriter).start();
							}
							if (inputReader == null || !inputReader.isRunning())
							{
								inputReader = new ReaderThread(socket.openDataInputStream());
								new Thread(inputReader).start();
							}

							MainCanvas.showMessage("Connected", null, false);
						}
						else
						{
							connected = true;
							if (outputWriter == null || !outputWriter.isRunning())
							{
								outputWriter = new Outbox(null);
								new Thread(outputWriter).start();
							}
						}

						// Folder and contact screens are reloaded or marked stale, and every
						// message waiting in folder 2 is resent.
						refreshScreen(-4, "#folders");
						refreshScreen(-1, null);
						// send queued messages which are still waiting to be sent
						sendQueuedMessages();
						// wait for connection to fail
						try
						{
							Thread.sleep(30000L);
						}
						catch (InterruptedException ix)
						{
						}
						// This deliberately raised exception takes the same path as a real
						// failure, so the connection is torn down by disconnect.
						if (useSocket && !keepTrying)
						{  // drop connection and try another
							throw new IOException();
						}
					}
				}
				catch (Exception x)
				{
					// With keepTrying off in socket mode, socket mode is switched off, and the
					// next pass connects through the streamless Outbox.
					disconnect();
					connected = false;
					if (keepTrying || !useSocket)
					{
						MainCanvas.showMessage("Cannot connect, auto-retry in 15 seconds", null, false);
						pendingAction = "reconnect";
						try
						{
							Thread.sleep(15000L);
						}
						catch (Exception xx)
						{
						}
					}
					else
					{
						useSocket = false;
					}
				}
			}
		}
		// Clearing worker lets scheduleAction start a new connection thread later.
		worker = null;
		pendingRequest = null;
		sessionRunning = false;
	}

	private static String extractDisplayName(String s)
	{
		// A null input gives "". Text without '<' is returned whole. Otherwise the part before '<'
		// is used unless it holds only spaces, newlines or carriage returns. "A <5>" gives "A ",
		// and "  <5>" gives "5". A '<' with no '>' throws and leaves "".
		String displayName = "";
		if (s != null)
		{
			try
			{
				int pstart = s.indexOf('<');
				if (pstart == -1)
				{
					displayName = s;
				}
				else
				{
					String address = s.substring(
							s.indexOf('<') + 1, s.indexOf('>'));
					String name = s.substring(0, pstart);
					if (name.length() > 0)
					{  // use the name only if it is not all whitespace
						int nonWSCount = 0;
						char[] chars = name.toCharArray();
						for (int i2 = 0; i2 < chars.length; i2++)
						{
							if (chars[i2] != ' ' && chars[i2] != '\n' && chars[i2] != '\r')
							{ nonWSCount++; }
						}
						if (nonWSCount > 0)
						{
							displayName = name;
						}
						else
						{
							displayName = address;
						}
					}
					else
					{
						displayName = address;
					}
				}
			}
			catch (Exception x)
			{
			}
		}
		return displayName;
	}

	public static void sendQueuedMessages()
	{
		try
		{
			// Every child of folder 2 goes in one "send" envelope. Any exception is swallowed, so
			// a failure sends nothing.
			Category outboxFolder = Category.find(2);
			if (outboxFolder != null)
			{
				int c = outboxFolder.childCount();
				if (c > 0)
				{
					Item[] items = new Item[c];
					for (int i = 0; i < c; i++)
					{
						items[i] = outboxFolder.childAt(i);
					}
					// resend the messages in this folder
					Outbox.send(new Envelope("text", "send", items));
				}
			}
		}
		catch (Exception x)
		{
		}
	}

	public static void startAction(String action)
	{
		ChatController.scheduleAction(action, null);
	}

	public static void scheduleAction(String action, Envelope request)
	{  // action is chat action, ie. login, reconnect
		// Ignored once the MIDlet has stopped. The action and request are stored even when a
		// worker is alive, so its next pass picks them up. A thread is started only when none is
		// alive.
		if (TortenorMIDlet.running)
		{
			pendingAction = action;
			pendingRequest = request;
			if (worker == null || !worker.isAlive())
			{
				worker = new Thread(instance);
				worker.start();
			}
		}
	}

	public static void disconnect()
	{
		// Both activity bits are cleared before anything else.
		setActivityFlag(2, false);
		setActivityFlag(1, false);
		// Conversations are marked offline and contacts dropped only if a connection was up. Each
		// stream and the socket are then stopped whenever present, with errors ignored, so
		// repeated calls do no more.
		if (connected)
		{
			try
			{
				Conversation g;
				for (int i2 = 0; i2 < conversations.size(); i2++)
				{
					g = (Conversation) conversations.elementAt(i2);
					if (g != null)
					{
						g.offline = true;
						g.addLine(new LabelItem("system", "Connection lost.", null, true));
						if (MainCanvas.currentPage.equals(g))
						{
							refreshView();
						}
					}
				}
				// remove all contacts on disconnect
				Vector contacts = Contact2.getAll();
				for (int i2 = contacts.size() - 1; i2 > -1; i2--)
				{
					contacts.removeElementAt(i2);
				}

				// queue refresh of message folders and contact lists
				if (TortenorMIDlet.running)
				{
					refreshScreen(-4, "#folders");
					refreshScreen(-1, null);
				}
			}
			catch (Exception x)
			{
			}
		}
		connected = false;
		if (inputReader != null)
		{
			try
			{
				inputReader.stop();
			}
			catch (Exception x)
			{
			}
			inputReader = null;
		}
		if (outputWriter != null)
		{
			try
			{
				outputWriter.stop();
			}
			catch (Exception x)
			{
			}
			outputWriter = null;
		}
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (Exception x)
			{
			}
			socket = null;
		}
	}

	public static boolean isConnected()
	{
		return connected;
	}

	public static void requestSync(boolean login)
	{
		// Login is started only when requested and not connected; otherwise nothing is sent.
		if (connected)
		{
			Outbox.send(createSyncRequest());
		}
		else if (login && !connected)
		{
			startAction("login");
		}
	}

	public static void setActivityFlag(int flag, boolean on)
	{
		// Only flags 1 and 2 are accepted. Clearing one keeps just the other bit: flags 3 with bit
		// 1 cleared gives 3 & 2 = 2. A repaint is requested only when the value actually changes.
		if (flag == 1 || flag == 2)
		{
			int oldFlags = activityFlags;
			if (on)
			{
				activityFlags |= flag;
			}
			else
			{
				if (flag == 1)
				{
					activityFlags &= 2;
				}
				else
				{
					activityFlags &= 1;
				}
			}
			if (activityFlags != oldFlags)
			{  // repaint main canvas
				MainCanvas.requestRepaint();
			}
		}
	}

	public static int getActivityFlags()
	{ return activityFlags; }

	private static Conversation findConversation(int sessionId)
	{
		Conversation g;
		Conversation conv = null;
		// Searches from the newest conversation backwards and matches only on sessionId, returning
		// null when none matches.
		for (int i = conversations.size() - 1;
							conv == null && i > -1; i--)
		{
			g = (Conversation) conversations.elementAt(i);  // search from the latest
			if (g != null && g.sessionId == sessionId)
			{
				conv = g;
			}
		}
		return conv;
	}

	private static Link findMessage(String path, int index)
	{
		Link m = null;
		try
		{
			// An index of 0 parses the whole path. A parse failure or an unknown id gives null.
			m = Link.find(
					Integer.parseInt((index == 0) ? path : path.substring(index)));
		}
		catch (Exception x)
		{
		}
		return m;
	}

	private static int parseIdSuffix(String path, int startIndex)
	{
		// Returns 0 when the suffix is not a number. For example "@out_12" with start 5 gives 12,
		// and "@out_x" gives 0.
		int id = 0;
		try
		{
			id = Integer.parseInt(path.substring(startIndex));
		}
		catch (Exception x)
		{
		}
		return id;
	}

	public static void setSenderName(String name)
	{
		senderName = name;
	}
}
