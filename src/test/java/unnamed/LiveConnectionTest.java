package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import standin.Portal;

public class LiveConnectionTest {

    static int operate(Portal portal, String action) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + portal.port() + "/op/" + action).openConnection();
        return c.getResponseCode();
    }

    @Test
    public void theSocketOpensAtLoginCarriesQueuedLinksAndReconnectsWhenDropped() throws Exception {
        Portal portal = new Portal();
        portal.start(0, 0);
        Phone.start(Phone.jad(portal.port()));
        Phone.page("Home");

        Phone.waitUntil("the live connection", () -> Phone.messages.contains("Connected"));
        Phone.waitUntil("login and sync", () -> portal.live.received.size() >= 2);
        assertEquals("chat login", portal.live.received.get(0));
        assertEquals("text sync", portal.live.received.get(1));
        assertTrue(ChatController.isConnected());

        Phone.select("Alert me");
        Phone.waitUntil("the alert", () -> "Hello from the live connection".equals(Phone.hint()));
        assertTrue(portal.live.received.contains("root alertme"));
        Phone.key(Phone.FIRE);

        assertEquals(200, operate(portal, "drop?user=user1"));
        Phone.waitUntil("the lost connection", () -> Phone.messages.stream().anyMatch(m -> m.startsWith("Lost Connection (r")));
        Phone.waitUntil("a reconnect", () -> portal.live.received.contains("chat reconnect"), 45000);
        Phone.waitUntil("the connection", () -> ChatController.isConnected());
    }
}
