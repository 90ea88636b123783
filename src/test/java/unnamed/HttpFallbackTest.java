package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import standin.Portal;

public class HttpFallbackTest {

    @Test
    public void whenTheSocketIsRefusedTheRecordsArePostedOverHttp() throws Exception {
        Portal portal = new Portal();
        portal.start(0, 0);
        portal.live.stop();
        Phone.start(Phone.jad(portal.port()));
        Phone.page("Home");

        Phone.waitUntil("login and sync posted to /in", () -> portal.requests.contains("sync"));
        assertEquals("chat login", portal.live.received.get(0));
        assertEquals("text sync", portal.live.received.get(1));
        Phone.waitUntil("the inbox from the answer", () -> Category.find(1) != null);

        for (int i = 0; i < 6 && Phone.hint() == null; i++) {
            Phone.select("Alert me");
            Thread.sleep(300);
        }
        assertEquals("Hello from the live connection", Phone.hint());
        assertNotNull("every frame answered on the way came through", Category.find(4));
    }
}
