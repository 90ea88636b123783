/*
 * Uses two other phones on the same portal to check chatrooms: listing the rooms, joining one, and
 * sending and receiving room messages. It also checks notices when others join and leave. A second
 * room opened while an IM conversation is open must take the first room's place. Closing chatrooms
 * must tell the others and remove the tabs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tortenor.mobile.TortenorMIDlet;

import org.junit.Test;

import standin.Portal;

public class ChatroomsTest {

    /**
     * Builds the request another phone sends to join a room: an "irc" request "-1" carrying the
     * room as a Contact2.
     */
    private static Envelope join(String room) {
        return new Envelope("irc", "-1", new Item[] {new Contact2(room, room, 200, null, 40, null, "irc")});
    }

    @Test
    public void listJoinTalkSeeJoinsAndLeavesAndClose() throws Exception {
        Portal portal = Phone.standIn(true);
        OtherPhone bob = new OtherPhone(portal);
        OtherPhone carol = new OtherPhone(portal);
        bob.send(join("Lobby"));
        // The join answer has the title "-1" and the footer "1", the same id this phone's lobby
        // must reach below.
        bob.frame("the lobby", f -> f.title.equals("-1") && "1".equals(f.footer));

        Phone.select("Chatrooms");
        Phone.page("Chatrooms");
        assertEquals(40, ((Contact2) Phone.item("Football")).status);
        Phone.select("Lobby");
        Conversation lobby = (Conversation) Phone.page("Lobby");
        // The other phone must be told that user1 came in, by a frame titled with the room id that
        // holds one contact.
        bob.frame("user1 in", f -> f.title.equals("1") && f.size() == 1 && ((Contact2) f.getItem(0)).nick.equals("user1"));
        Phone.waitUntil("the room's id", () -> lobby.sessionId == 1);

        Phone.key(Phone.FIRE);
        InstantMessagingTest.write("Hi room");
        bob.frame("the message", f -> OtherPhone.lines(f).contains("user1: Hi room"));
        // A plain label sent to room 1 must show here with the sender's nick in front.
        bob.send(new Envelope("irc", "1", new Item[] {new LabelItem(null, "Hello", null, false)}));
        Phone.item("user2: Hello");

        carol.send(join("Lobby"));
        Phone.item("user3 is in.");
        // The envelope built with the byte 3 makes user2 leave, and the room must say so.
        bob.send(new Envelope((byte) 3, "irc", "1"));
        Phone.item("user2 is out.");

        // another room, opened while an IM conversation follows the first room, takes its place
        bob.send(new Envelope("chat", "signin", new Item[] {Label.createSimple("account", "kestrel")}));
        // bob signs in to IM, and the phone signs in too, so that user2 can be chosen from the IM
        // list.
        bob.frame("bob signed in", f -> f.title.equals("updateAccount"));
        Phone.command(TortenorMIDlet.homeCommand);
        Phone.page("Home");
        Phone.select("Instant Messaging");
        Phone.select("IM Accounts");
        Phone.page("IM Accounts");
        Phone.select("Sign in");
        bob.frame("user1 online", f -> f.title.equals("updateContacts") && f.size() > 0 && ((Contact2) f.getItem(0)).nick.equals("user1"));
        Phone.command(TortenorMIDlet.homeCommand);
        Phone.page("Home");
        Phone.select("Instant Messaging");
        Phone.select("user2");
        InstantMessagingTest.write("Hello Bob");
        Phone.page("user2");
        Phone.command(TortenorMIDlet.homeCommand);
        Phone.page("Home");
        Phone.select("Chatrooms");
        Phone.select("Football");
        Phone.page("Football");

        Phone.command(TortenorMIDlet.homeCommand);
        Phone.page("Home");
        Phone.select("Chatrooms");
        Phone.page("Chatrooms");
        Phone.command(TortenorMIDlet.closeChatroomsCommand);
        // Closing chatrooms must send the others a frame that marks user1 with status 20. It must
        // also drop both the chatrooms tab (-2) and the lobby's own tab.
        carol.frame("user1 out", f -> f.title.equals("1") && f.size() == 1 && ((Contact2) f.getItem(0)).status == 20);
        assertNull(ConversationRegistry.find(-2));
        assertNull(ConversationRegistry.find(lobby.tabId));
    }
}
