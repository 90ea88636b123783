/*
 * Checks that opening an external link closes the live connection and shows its page, and that
 * Re-Connect opens the connection again.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import standin.Portal;

public class LiveLinkClosedTest {

    @Test
    public void anExternalLinkClosesTheLiveConnectionAndReConnectOpensIt() throws Exception {
        Portal portal = Phone.standIn(true);

        Phone.select("Tortenor on the web");
        Phone.page("Live connection closed");
        assertFalse(ChatController.isConnected());
        // The record count before Re-Connect lets the wait tell new records on the socket from the
        // old ones.
        int records = portal.live.received.size();
        Phone.select("Re-Connect");
        Phone.page("Home");
        Phone.waitUntil("the connection again", () -> ChatController.isConnected() && portal.live.received.size() > records, 40000);
    }
}
