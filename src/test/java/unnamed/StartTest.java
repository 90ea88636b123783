/*
 * Starts with no server and with plain-HTTP fallback off in the descriptor, and expects Logging
 * In, then Connection Problem with a Retry button. It then puts a Portal on the same port and
 * checks that Retry still sends it no request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.Portal;

public class StartTest {

    @Test
    public void withNoServerTheLoginPageGivesWayToConnectionProblemWithRetry() throws Exception {
        int port = Phone.closedPort();
        Phone.start(Phone.jad(port, "RMA-http-fallback: false"));

        Phone.item("Connection Problem");
        assertTrue("the Logging In page was shown first", Phone.wasShown("Logging In"));
        ButtonItem retry = (ButtonItem) Phone.item("Retry");
        assertEquals("`0", retry.actionName);

        // a server that answers only in plain HTTP gets nothing unless the descriptor allows it
        Portal portal = new Portal();
        portal.start(port);
        int pages = Phone.shown.size();
        Phone.select("Retry");
        // Counting the pages shown before Retry tells a fresh Connection Problem page apart from
        // the one already on screen.
        Phone.waitUntil("the login tried again", () -> Phone.shown.size() > pages && Phone.find(MainCanvas.currentPage, "Connection Problem") != null);
        assertTrue(portal.requests.toString(), portal.requests.isEmpty());
    }
}
