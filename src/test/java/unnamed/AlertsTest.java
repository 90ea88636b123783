/*
 * Checks two server pushes. An alert shows as a hint and is closed with FIRE. A ticker becomes the
 * active message, and RIGHT opens the page it links to.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.Portal;

public class AlertsTest {

    @Test
    public void anAlertShowsAsAHintAndATickerLinksToItsPage() throws Exception {
        Portal portal = Phone.standIn(true);

        assertEquals(200, Phone.operate(portal, "alert?user=user1&text=Server+maintenance+tonight"));
        Phone.waitUntil("the alert", () -> "Server maintenance tonight".equals(Phone.hint()));
        // The hint is closed here, so the ticker is checked on a clear screen.
        Phone.key(Phone.FIRE);

        assertEquals(200, Phone.operate(portal, "ticker?user=user1&text=Big+news+today&link=headlines"));
        Phone.waitUntil("the ticker", () -> MainCanvas.activeMessage != null && "Big news today".equals(MainCanvas.activeMessage.text));
        Phone.key(Phone.RIGHT);
        Phone.page("Headlines");
    }
}
