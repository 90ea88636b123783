/*
 * Starts the phone against a closed port so it shows the connection problem page, then starts the
 * portal on that port and retries. Then it checks three things: an error answer shown as text, a
 * slow load cancelled with the left soft key whose late page is dropped, and a menu command given
 * while a page loads.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.Portal;

public class ErrorsTest {

    @Test
    public void serverDownThenUpAnErrorAnswerAndACancelledLoad() throws Exception {
        int port = Phone.closedPort();
        Phone.start(Phone.jad(port));
        Phone.item("Connection Problem");

        Portal portal = new Portal();
        portal.start(port);
        Phone.select("Retry");
        FormScreen home = Phone.page("Home");

        Phone.select("Broken page");
        Phone.item("500 Could not connect to the Brightcast service.");

        Phone.command(com.tortenor.mobile.TortenorMIDlet.homeCommand);
        home = Phone.page("Home");
        Phone.select("Slow page");
        assertTrue("a page is loading", MainCanvas.isCancelMode());
        Phone.waitUntil("the request", () -> portal.requests.contains("slow"));
        Phone.key(Phone.LEFT_SOFT);
        assertFalse(MainCanvas.isCancelMode());
        // Sleeps 4 seconds so the cancelled answer can arrive before the current page is checked.
        Thread.sleep(4000);
        assertSame("the cancelled page is not shown when it comes", home, MainCanvas.currentPage);

        // a command answers at once while a page loads, and the page it asks for follows the one loading
        Phone.select("Slow page");
        // The second request for the slow page must reach the portal before the command is given.
        Phone.waitUntil("the request again", () -> portal.requests.stream().filter("slow"::equals).count() == 2);
        long asked = System.currentTimeMillis();
        Phone.command(Phone.menu("Nuvolink Options"));
        // The command call must return in under 2 seconds, and Options is shown after that.
        assertTrue("the command waited for the page loading", System.currentTimeMillis() - asked < 2000);
        Phone.page("Options");
        // The slow page must still have been shown on the way.
        assertTrue(Phone.wasShown("Slow page"));
    }
}
