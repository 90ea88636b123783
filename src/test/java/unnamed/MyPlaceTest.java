/*
 * Checks that opening My Place stores user2 as a friend. The friend is offered under Tortenor
 * Friends as a recipient, a message to user2 reaches bob, and the stored friend count is still 1
 * after a restart.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tortenor.mobile.TortenorMIDlet;

import org.junit.Test;

import standin.Portal;

public class MyPlaceTest {

    @Test
    public void myPlaceReplacesTheFriendsWhoAreKeptAndOfferedAsRecipients() throws Exception {
        Portal portal = Phone.standIn(true);
        Phone.waitUntil("the folders", () -> Category.find(1) != null);
        OtherPhone bob = new OtherPhone(portal);

        Phone.select("My Place");
        Phone.page("My Place");
        // Contact2.getContacts() holds exactly one entry after My Place, and its address is user2.
        assertEquals(1, Contact2.getContacts().size());
        assertEquals("user2", ((Contact2) Contact2.getContacts().elementAt(0)).address);

        TextMessagingTest.openFolders();
        Phone.select("New Message");
        Phone.select("To");
        Phone.item("Tortenor Friends");
        Phone.select("user2");
        Phone.select("Add checked contacts");
        Phone.page("Compose Message");
        Phone.select("Message");
        FormTest.textBox("Hello friend");
        Phone.select("Send");
        // The recipient arrives written as "nick <address>", both user2 here.
        bob.frame("the message", f -> f.title.equals("newmessage") && f.size() == 1 && ((Link) f.getItem(0)).recipient.equals("user2 <user2>"));

        Phone.command(TortenorMIDlet.homeCommand);
        String again = Phone.startAgain(Phone.jad(Phone.closedPort()), "Error");
        assertTrue(again, again.contains(" friends=1"));
    }
}
