/*
 * Opens each service from Home and then a chatroom. It checks the registry's tab ids and their
 * order, that moving between tabs keeps each tab's last page, and that closing messaging removes
 * its tab.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.tortenor.mobile.TortenorMIDlet;

import org.junit.Test;

import standin.Portal;

public class TabsTest {

    /**
     * Goes Home each time so every service is opened from the same menu. Opening Chatrooms a
     * second time adds no tab, as the count of 7 shows.
     */
    private static void open(String channel, String subtitle) {
        Phone.command(TortenorMIDlet.homeCommand);
        Phone.page("Home");
        Phone.select(channel);
        Phone.page(subtitle);
    }

    /** Moves the given number of tabs to the right (left if negative) and shows that tab */
    private static void shift(int tabs) {
        for (int i = 0; i < Math.abs(tabs); i++) {
            Phone.key(tabs > 0 ? Phone.RIGHT : Phone.LEFT);
        }
        Phone.key(Phone.FIRE);
    }

    @Test
    public void eachServiceAndConversationGetsATabWithItsOwnHistory() throws Exception {
        Portal portal = Phone.standIn(true);
        new OtherPhone(portal);

        open("Instant Messaging", "Instant Messaging Contacts");
        open("Chatrooms", "Chatrooms");
        open("Text Messages", "Message Folders");
        open("My Place", "My Place");
        open("Live Scores", "Live Scores");
        open("Chatrooms", "Chatrooms");
        Phone.select("Lobby");
        Phone.page("Lobby");
        assertEquals(7, ConversationRegistry.size());
        // These are the ids of the first six tabs; the seventh is the Lobby. Text Messages (-4)
        // comes before My Place (-3), so the order follows opening, not id.
        int[] kinds = {-6, -1, -2, -4, -3, -5};
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], ConversationRegistry.get(i).id);
        }

        // Six moves left from the Lobby tab at index 6 reach index 0, which shows Home.
        shift(-6);
        Phone.page("Home");
        Phone.select("News");
        Phone.page("News");
        Phone.select("Headlines");
        FormScreen headlines = Phone.page("Headlines");
        // Three moves right from index 0 reach index 3, the Text Messages tab with its Message
        // Folders page.
        shift(3);
        Phone.page("Message Folders");
        shift(-3);
        assertSame("the tab shows its own last page", headlines, Phone.page("Headlines"));
        Phone.select("Back");
        Phone.page("News");

        shift(3);
        Phone.page("Message Folders");
        Phone.command(TortenorMIDlet.closeMessagingCommand);
        // Id -4 is the Text Messages tab. Once it is closed, the tab count drops from 7 to 6 and
        // the page shown is News.
        assertNull(ConversationRegistry.find(-4));
        assertEquals(6, ConversationRegistry.size());
        Phone.page("News");
    }
}
