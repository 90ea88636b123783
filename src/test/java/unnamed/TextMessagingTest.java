/*
 * Runs text messaging end to end between this phone and an OtherPhone through a Portal. It
 * receives and reads a message, composes to a new contact and then to the stored one, creates a
 * folder, moves the message into it, and deletes the message and then the folder. Folders are
 * checked by id. Folder 1 holds the received message and folder 2 is expected empty after sending.
 * Folder 3 keeps the sent copy, and folder 5 is the one the test creates.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tortenor.mobile.TortenorMIDlet;

import org.junit.Test;

import standin.Portal;

public class TextMessagingTest {

    static void typeInto(String field, String keys) {
        Phone.focus(Phone.item(field));
        Phone.keys(keys);
        Phone.key(Phone.FIRE);
    }

    /** On the compose page, adds a recipient by name (typed keys) and number, kept as a phone contact when asked */
    static void addRecipient(String nameKeys, String number, boolean store) {
        Phone.select("To");
        Phone.page("Select contact");
        Phone.select("New contact (with mobile number)");
        typeInto("Name", nameKeys);
        typeInto("Number", number);
        if (store) {
            Phone.select("Store contact for future use");
        }
        Phone.select("Add");
        Phone.page("Compose Message");
    }

    static void openFolders() {
        Phone.command(TortenorMIDlet.homeCommand);
        Phone.page("Home");
        Phone.select("Text Messages");
        Phone.page("Message Folders");
    }

    @Test
    public void receiveReadComposeSendAndKeepFolders() throws Exception {
        Portal portal = Phone.standIn(true);
        // Waits for folders 1 and 3 to exist before the other phone sends anything.
        Phone.waitUntil("the folders", () -> Category.find(1) != null && Category.find(3) != null);
        OtherPhone bob = new OtherPhone(portal);

        // a body that starts with a word too long for two lines
        String body = "www.kestrelcafe.example/menus/lunch/today/specials/soupoftheday at one?";
        bob.sendText(-1, "user1 <user1>", body);
        Phone.waitUntil("the note", () -> Phone.messages.contains("New message received. Push right to view."));
        openFolders();
        Phone.item("Inbox <b>( 1 )</b>");
        Phone.select("Inbox <b>( 1 )</b>");
        Phone.page("Inbox");
        // The unread entry is listed as "** user2"; once the message has been read, it is selected
        // later as plain "user2".
        Phone.select("** user2");
        Phone.page("Message");
        Phone.item("From: user2");
        Glyph[] lines = ((Label2) Phone.item(body)).text.lines;
        // Compares the tops of consecutive glyph lines. Equal tops would mean two pieces of the
        // long word share a row.
        for (int i = 1; i < lines.length; i++) {
            assertTrue("each piece of the long word has a line of its own", lines[i].top > lines[i - 1].top);
        }
        Link lunch = Category.find(1).childAt(0);
        // Bit value 2 of the message's flags is expected to be set once the message has been
        // opened.
        Phone.waitUntil("the read flag", () -> (lunch.flags & 2) == 2);

        openFolders();
        Phone.select("New Message");
        Phone.page("Compose Message");
        Phone.select("Send");
        // Send with no recipient only gives a hint; FIRE dismisses it before a recipient is added.
        assertEquals("Please choose a contact to send to.", Phone.hint());
        Phone.key(Phone.FIRE);
        addRecipient("2266622", "07700900002", true);
        assertEquals("bob", TextLayout.textOf(((ContactSelector) Phone.item("To")).body));
        Phone.select("Message");
        FormTest.textBox("See you there");
        Phone.select("Send");
        Phone.waitUntil("the sent note", () -> Phone.messages.contains("Message sent"));
        // The confirmed message leaves folder 2 empty, and its copy in folder 3 names bob together
        // with his number.
        assertEquals("the outbox is empty once the message is confirmed", 0, Category.find(2).childCount());
        assertEquals("bob <07700900002>", Category.find(3).childAt(0).recipient);
        // Delivery is confirmed on the other phone by a newmessage frame with one item: a Link
        // whose first part holds the text.
        bob.frame("the message", f -> f.title.equals("newmessage") && f.size() == 1
                && TextLayout.textOf(((Label2) ((Link) f.getItem(0)).parts[0]).text).equals("See you there"));

        openFolders();
        Phone.select("New Message");
        Phone.select("To");
        // bob is listed because he was stored as a contact. Checking him and choosing Add checked
        // contacts fills To without typing.
        Phone.select("bob");
        Phone.select("Add checked contacts");
        Phone.page("Compose Message");
        assertEquals("bob", TextLayout.textOf(((ContactSelector) Phone.item("To")).body));

        openFolders();
        Phone.command(Phone.menu("New Folder"));
        Phone.page("New Folder");
        // The keys 9666777, then 55, spell "work" in multi-tap, as the label check below expects.
        typeInto("Folder Name", "9666777");
        Phone.keys("55");
        Phone.key(Phone.FIRE);
        Phone.select("Save");
        Phone.waitUntil("the new folder", () -> Category.find(5) != null);
        assertEquals("work", Category.find(5).label);

        openFolders();
        Phone.select("Inbox");
        Phone.select("user2");
        Phone.command(Phone.menu("Move to Folder"));
        Phone.page("Move Message to...");
        Phone.select("work");
        // Folder 5 is the one just created, so the message's folderId changes to 5.
        Phone.waitUntil("the move", () -> lunch.folderId == 5);

        openFolders();
        Phone.select("work");
        Phone.page("work");
        Phone.select("user2");
        Phone.command(Phone.menu("Delete"));
        assertEquals("Are you sure you want to delete this message?", Phone.hint());
        // LEFT_SOFT answers the delete question, after which the message's id is no longer found.
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitUntil("the deletion", () -> Link.find(lunch.id) == null);
        Phone.page("work");
        // With its only message gone, the folder is deleted and find(5) returns null.
        Phone.command(Phone.menu("Delete Folder"));
        Phone.waitUntil("the folder's deletion", () -> Category.find(5) == null);
        // The earlier new-message note is still among the shown messages, and no hint is left
        // open.
        assertTrue(Phone.messages.contains("New message received. Push right to view."));
        assertNull(Phone.hint());
    }
}
