/*
 * Plays a full instant-messaging session. Two other phones sign in to the kestrel account, then
 * the user signs in and writes to user2. Frames from the other phones turn user2's typing note on
 * and off and bring a message while the home page shows. The user then invites user3, an ad is
 * pushed, and the conversation and the chat are closed. OtherPhone collects what the portal relays
 * to the others, and the Phone helpers drive and watch the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.tortenor.mobile.TortenorMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import standin.Portal;

public class InstantMessagingTest {

    /**
     * Polls until the compose TextBox is the current displayable, fills it, then sends OK through
     * ChatController on the event thread. This is the path the OK soft key would take.
     * onEventThread blocks until the action has run and rethrows anything it threw.
     */
    static void write(String text) {
        Display display = Display.getDisplay(TortenorMIDlet.instance);
        Phone.waitUntil("the compose box", () -> display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) display.getCurrent();
        box.setString(text);
        Phone.onEventThread(() -> ChatController.instance.commandAction(TortenorMIDlet.okCommand, box));
    }

    @Test
    public void contactsConversationTypingInviteAdAndClose() throws Exception {
        Portal portal = Phone.standIn(true);
        OtherPhone bob = new OtherPhone(portal);
        OtherPhone carol = new OtherPhone(portal);
        // Both other phones sign in before the user does, so they are already online when the
        // user's contact list arrives.
        bob.send(new Envelope("chat", "signin", new Item[] {Label.createSimple("account", "kestrel")}));
        carol.send(new Envelope("chat", "signin", new Item[] {Label.createSimple("account", "kestrel")}));

        Phone.select("Instant Messaging");
        Phone.page("Instant Messaging Contacts");
        Phone.item("You are not currently connected to any messaging network.");
        Phone.select("IM Accounts");
        Phone.page("IM Accounts");
        Phone.select("Sign in");
        Phone.item("Kestrel friends");
        assertEquals(10, ((Contact2) Phone.item("user2")).status);
        bob.frame("user1 online", f -> f.title.equals("updateContacts") && f.size() > 0 && ((Contact2) f.getItem(0)).nick.equals("user1"));

        Phone.select("user2");
        write("Hello Bob");
        FormScreen message = bob.frame("the message", f -> OtherPhone.lines(f).contains("user1: Hello Bob"));
        // The relayed frame's title is the session id. The conversation page must hold the same
        // id, and the later envelopes are addressed to it.
        String session = message.title;
        Conversation conversation = (Conversation) Phone.page("user2");
        assertEquals(session, Integer.toString(conversation.sessionId));

        bob.send(new Envelope((byte) 1, "chat", session));
        // The frames are handled on another thread, so the typing note is polled through the
        // conversation's subtitle rather than read once.
        Phone.waitUntil("the typing note", () -> "user2 is typing".equals(conversation.subtitle));
        bob.send(new Envelope((byte) 2, "chat", session));
        Phone.waitUntil("the typing note to go", () -> "user2".equals(conversation.subtitle));

        Phone.command(TortenorMIDlet.homeCommand);
        Phone.page("Home");
        bob.send(new Envelope("chat", session, new Item[] {new LabelItem(null, "Hi there", null, false)}));
        // The message arrives while the home page shows, so it appears as a top-bar note; RIGHT
        // then opens the conversation.
        Phone.waitUntil("the note", () -> Phone.messages.contains("Instant message from user2. Push right to view."));
        Phone.key(Phone.RIGHT);
        Phone.page("user2");
        Phone.item("user2: Hi there");

        Phone.command(Phone.menu("Invite"));
        Phone.page("Invite a Contact");
        Phone.select("user3");
        Phone.item("user3 is in.");
        // Carol's frame for the same session must hold two items once she has joined.
        carol.frame("the conversation", f -> f.title.equals(session) && f.size() == 2);

        assertEquals(200, Phone.operate(portal, "ad?user=user1"));
        // The ad is expected just past the conversation's text, at getLineCount() + 2; with 3
        // lines that is item 5. The test waits until that item is a GraphicItem whose image has
        // loaded.
        Phone.waitUntil("the ad", () -> conversation.getItem(conversation.getLineCount() + 2) instanceof GraphicItem
                && ((GraphicItem) conversation.getItem(conversation.getLineCount() + 2)).getImage() != null);

        Phone.command(TortenorMIDlet.closeConversationCommand);
        Phone.page("Instant Messaging Contacts");
        bob.frame("user1 gone", f -> f.title.equals(session) && f.getItem(0) instanceof Contact2
                && ((Contact2) f.getItem(0)).status == 20);
        // Closing the conversation also removes its tab from ConversationRegistry.
        assertNull(ConversationRegistry.find(conversation.tabId));

        Phone.command(TortenorMIDlet.closeChatCommand);
        assertNull(ConversationRegistry.find(-1));
        assertNotNull(Phone.page("Home"));
    }
}
