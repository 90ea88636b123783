package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void withNoServerTheLoginPageGivesWayToConnectionProblemWithRetry() throws Exception {
        Phone.start(Phone.jad(Phone.closedPort()));

        Phone.item("Connection Problem");
        assertTrue("the Logging In page was shown first", Phone.wasShown("Logging In"));
        ButtonItem retry = (ButtonItem) Phone.item("Retry");
        assertEquals("`0", retry.actionName);
    }
}
