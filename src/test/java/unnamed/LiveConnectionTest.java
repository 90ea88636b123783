/*
 * Checks that the live socket opens at login and carries chat login then text sync, in that order.
 * A selected link goes over the socket and its alert comes back. After the portal drops the user,
 * the app reports the lost connection and reconnects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.Portal;

public class LiveConnectionTest {

    @Test
    public void theSocketOpensAtLoginCarriesQueuedLinksAndReconnectsWhenDropped() throws Exception {
        Portal portal = Phone.standIn(true);

        Phone.waitUntil("the live connection", () -> Phone.messages.contains("Connected"));
        // At least two records must arrive before the first two are checked by index.
        Phone.waitUntil("login and sync", () -> portal.live.received.size() >= 2);
        assertEquals("chat login", portal.live.received.get(0));
        assertEquals("text sync", portal.live.received.get(1));
        assertTrue(ChatController.isConnected());

        Phone.select("Alert me");
        Phone.waitUntil("the alert", () -> "Hello from the live connection".equals(Phone.hint()));
        assertTrue(portal.live.received.contains("root alertme"));
        Phone.key(Phone.FIRE);

        // The drop action closes the user's socket on the portal side. The reconnect wait of 45 s
        // is longer than the default 20 s.
        assertEquals(200, Phone.operate(portal, "drop?user=user1"));
        Phone.waitUntil("the lost connection", () -> Phone.messages.stream().anyMatch(m -> m.startsWith("Lost Connection (r")));
        Phone.waitUntil("a reconnect", () -> portal.live.received.contains("chat reconnect"), 45000);
        Phone.waitUntil("the connection", () -> ChatController.isConnected());
    }
}
