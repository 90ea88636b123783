/*
 * Checks that a phone without records logs in with no ident and receives an account, with the
 * Logging In page shown on the way. A second start, in another JVM on the same record stores,
 * sends the stored ident and greets the same user.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tortenor.mobile.TortenorMIDlet;

import org.junit.Test;

import standin.Portal;

public class LoginTest {

    @Test
    public void aNewPhoneGetsAnAccountAndTheNextStartLogsIntoTheSameOne() throws Exception {
        Portal portal = new Portal();
        portal.start(0);
        String jad = Phone.jad(portal.port());
        Phone.start(jad);

        Phone.page("Home");
        Phone.item("Welcome, user1");
        assertTrue(Phone.wasShown("Logging In"));
        // logins.get(0) is what the first login sent, and it is null for a fresh phone.
        assertNull("a new phone sends no ident", portal.logins.get(0));
        String ident = TortenorMIDlet.ident;

        String again = Phone.startAgain(jad, "Home");
        assertEquals(2, portal.logins.size());
        assertEquals("the next start sends the stored ident", ident, portal.logins.get(1));
        // The expected text is in Phone.describe's form: the welcome label, of item type 3, is on
        // the home page printed by the other JVM.
        assertTrue(again, again.contains("[3 Welcome, user1]"));
    }
}
