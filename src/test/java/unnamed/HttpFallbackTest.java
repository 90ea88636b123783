/*
 * Checks that the app keeps working over HTTP when its live socket is refused. The portal starts
 * with its live socket, which is then stopped, so the login and sync records are posted to /in. A
 * short ping interval lets the app fetch a pushed alert without a key press. The portal is then
 * stopped while a record is sent, and the test checks that the record reaches the portal once it
 * runs again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import standin.Portal;

public class HttpFallbackTest {

    @Test
    public void whenTheSocketIsRefusedTheRecordsArePostedOverHttpAndPingsFetchWhatIsPushed() throws Exception {
        Portal portal = new Portal();
        portal.start(0, 0);
        // The operator endpoint stops the live socket before the MIDlet starts, so the MIDlet's
        // first connection attempt has nothing to reach.
        assertEquals(200, Phone.operate(portal, "stoplive"));
        Phone.start(Phone.jad(portal.port()));
        Phone.page("Home");

        Phone.waitUntil("login and sync posted to /in", () -> portal.requests.contains("sync"));
        assertEquals("chat login", portal.live.received.get(0));
        assertEquals("text sync", portal.live.received.get(1));

        Phone.command(Phone.menu("Nuvolink Options"));
        Phone.page("Options");
        // A 300 ms ping interval brings the pushed frames in well inside waitUntil's default 20 s
        // limit.
        SettingsTest.replaceText("Ping interval (ms)", "300");
        Phone.select("Save");
        Phone.page("Options saved");

        // no key is pressed: the pings fetch the frames waiting, the pushed alert last
        assertEquals(200, Phone.operate(portal, "alert?user=user1&text=Hello+over+HTTP"));
        Phone.waitUntil("the pushed alert", () -> "Hello over HTTP".equals(Phone.hint()));
        assertNotNull("every frame answered on the way came through", Category.find(4));

        // a record whose post fails is posted again once the portal answers
        Phone.command(com.tortenor.mobile.TortenorMIDlet.homeCommand);
        Phone.page("Home");
        // The port is kept so the portal comes back on the address written into the JAD; on a new
        // port the app's repeated post could not reach it.
        int port = portal.port();
        portal.stop();
        Phone.select("Alert me");
        // The second lets the post of the selected record fail while nothing listens on the port.
        Thread.sleep(1000);
        portal.start(port);
        Phone.waitUntil("the record posted again", () -> portal.requests.contains("alertme"));
    }
}
