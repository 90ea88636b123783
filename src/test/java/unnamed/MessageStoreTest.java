/*
 * Covers the SMS setting and the message folders across restarts. A message sent as SMS lands in
 * Sent with flag bit 4. Twenty-one messages from bob fill the Inbox. A message sent while the
 * connection is down stays in the Outbox. A restart against a closed port prints the stored
 * folders, and a restart against a fresh live socket sends the unsent message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tortenor.mobile.TortenorMIDlet;

import org.junit.Test;

import standin.Live;
import standin.Portal;

public class MessageStoreTest {

    /**
     * Opens the folders and starts a message to the number. The final false is passed to
     * addRecipient here, while ManageContactsTest passes true, after which that test finds the
     * contact stored. The text is then typed into the message box.
     */
    private static void compose(String number, String text) throws Exception {
        TextMessagingTest.openFolders();
        Phone.select("New Message");
        TextMessagingTest.addRecipient("2266622", number, false);
        Phone.select("Message");
        FormTest.textBox(text);
    }

    @Test
    public void smsSettingAndMessagesThatOutliveTheApp() throws Exception {
        Portal portal = new Portal();
        portal.start(0, 0);
        int livePort = portal.livePort();
        Phone.start(Phone.jad(portal.port()));
        Phone.page("Home");
        Phone.waitUntil("the folders", () -> Category.find(3) != null);
        OtherPhone bob = new OtherPhone(portal);

        TextMessagingTest.openFolders();
        Phone.command(Phone.menu("Messaging Settings"));
        Phone.page("Messaging Settings");
        Phone.select("Send my messages as SMS");
        Phone.select("Save");
        Phone.waitUntil("the setting", () -> ChatController.smsEnabled);
        compose("07700900002", "By text");
        Choice2 sendAs = (Choice2) Phone.item("Send as");
        Phone.focus(sendAs);
        // Steps the choice's focus toward index 1 from wherever it starts, UP when above and DOWN
        // when below, before FIRE picks it.
        while (sendAs.focusedIndex != 1) {
            Phone.key(sendAs.focusedIndex > 1 ? Phone.UP : Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.select("Send");
        Phone.waitUntil("the sent copy", () -> Category.find(3).childCount() == 1);
        // Masking with 4 isolates the one flag bit, so other bits in flags do not affect the
        // check.
        assertEquals("marked to go as SMS", 4, Category.find(3).childAt(0).flags & 4);

        // Each message gets its own negative temporary id, from -1 down to -21.
        for (int i = 0; i < 21; i++) {
            bob.sendText(-1 - i, "user1", "Message " + i);
        }
        Phone.waitUntil("the 21 messages", () -> Category.find(1).childCount() == 21);

        // The live socket is stopped before the drop, so the app has nowhere to reconnect to and
        // the next message stays unsent.
        portal.live.stop();
        assertEquals(200, Phone.operate(portal, "drop?user=user1"));
        Phone.waitUntil("the lost connection", () -> !ChatController.isConnected());
        compose("07700900002", "Sent while away");
        Phone.select("Send");
        Phone.page("Message Folders");
        assertEquals(1, Category.find(2).childCount());
        // this phone is switched off: only its records go on
        TortenorMIDlet.running = false;
        Category.find(2).removeChild(Category.find(2).childAt(0));

        String offline = Phone.startAgain(Phone.jad(Phone.closedPort()), "Error");
        assertTrue("20 received or sent messages, and the unsent one: " + offline,
                offline.contains("folders= 1:Inbox:20 2:Outbox:1 3:Sent:0 4:Drafts:0 friends="));

        // A new Live on the old live port replaces portal.live, so the final wait reads the
        // records of this socket. The 5000 ms keep the restarted MIDlet running long enough to
        // send from its Outbox.
        Live live = new Live(portal);
        live.start(livePort);
        portal.live = live;
        Phone.startAgain(Phone.jad(portal.port()), "Home", 5000);
        Phone.waitUntil("the unsent message again", () -> live.received.contains("text send"));
    }
}
