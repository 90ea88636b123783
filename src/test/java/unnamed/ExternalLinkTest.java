package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.Portal;

/**
 * Selecting an external link shows a page whose Retry button carries the link's address as its
 * action, with priority 3.
 */
public class ExternalLinkTest {

    @Test
    public void anExternalLinkLeavesForThePlatformAndOffersRetry() throws Exception {
        Portal portal = Phone.standIn(false);

        Phone.select("Tortenor on the web");
        Phone.page("External link selected");
        ButtonItem retry = (ButtonItem) Phone.item("Retry");
        assertEquals("http://www.tortenor.example/", retry.actionName);
        assertEquals(3, retry.priority);
    }
}
