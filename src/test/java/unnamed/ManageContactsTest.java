/*
 * Stores a contact by adding a recipient to a new message, and checks that Manage Contacts lists
 * it after a restart. The contact is then amended and deleted, and the list goes back to its empty
 * message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.Portal;

public class ManageContactsTest {

    @Test
    public void aStoredContactOutlivesARestartAndCanBeAmendedAndDeleted() throws Exception {
        Portal portal = Phone.standIn(true);
        Phone.waitUntil("the folders", () -> Category.find(1) != null);

        TextMessagingTest.openFolders();
        Phone.select("Manage Contacts");
        Phone.page("Manage Contacts");
        Phone.item("You have no contacts stored in Tortenor. You can save contacts when you create messages.");

        TextMessagingTest.openFolders();
        Phone.select("New Message");
        TextMessagingTest.addRecipient("2266622", "07700900002", true);
        // The restart uses a closed port, so that JVM waits for the Error page. The
        // +managecontacts link makes it open that page and print it too, in Phone.describe's form.
        String again = Phone.startAgain(Phone.jad(Phone.closedPort()), "Error", 0, "+managecontacts");
        assertTrue("the stored contact is listed after a restart: " + again, again.contains("\"Manage Contacts\": [3 Choose contact] [2 bob]"));

        TextMessagingTest.openFolders();
        Phone.select("Manage Contacts");
        Phone.select("bob");
        Phone.page("Manage Contact");
        Phone.item("Name: bob\nNumber: 07700900002");
        Phone.select("Amend");
        Phone.page("Amend Contact");
        TextEditor number = (TextEditor) Phone.item("Number");
        Phone.focus(number);
        Phone.key(-8);
        Phone.keys("3");
        Phone.key(Phone.FIRE);
        // After the edit keys and FIRE, the editor must read 07700900003. That is the number
        // checked again on the contact page after Submit.
        assertEquals("07700900003", number.getValue());
        Phone.select("Submit");
        Phone.item("Contact updated.");

        Phone.select("Manage Contacts");
        Phone.select("bob");
        Phone.item("Name: bob\nNumber: 07700900003");
        Phone.select("Delete");
        Phone.item("Contact deleted");
        Phone.select("Manage Contacts");
        Phone.item("You have no contacts stored in Tortenor. You can save contacts when you create messages.");
    }
}
