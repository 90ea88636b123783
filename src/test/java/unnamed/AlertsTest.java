package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.Portal;

public class AlertsTest {

    @Test
    public void anAlertShowsAsAHintAndATickerLinksToItsPage() throws Exception {
        Portal portal = new Portal();
        portal.start(0, 0);
        Phone.start(Phone.jad(portal.port()));
        Phone.page("Home");
        Phone.waitUntil("the live connection", ChatController::isConnected);

        assertEquals(200, LiveConnectionTest.operate(portal, "alert?user=user1&text=Server+maintenance+tonight"));
        Phone.waitUntil("the alert", () -> "Server maintenance tonight".equals(Phone.hint()));
        Phone.key(Phone.FIRE);

        assertEquals(200, LiveConnectionTest.operate(portal, "ticker?user=user1&text=Big+news+today&link=headlines"));
        Phone.waitUntil("the ticker", () -> MainCanvas.activeMessage != null && "Big news today".equals(MainCanvas.activeMessage.name));
        Phone.key(Phone.RIGHT);
        Phone.page("Headlines");
    }
}
