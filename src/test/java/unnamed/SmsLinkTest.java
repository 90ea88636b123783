/*
 * Follows the Vote by text link twice. Without an SMSC property, the phone shows a refusal hint
 * and nothing is sent. With wireless.messaging.sms.smsc set, the link sends its text VOTE YES to
 * 80080.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.Portal;

public class SmsLinkTest {

    @Test
    public void anSmsLinkSendsItsTextToItsNumberWhereThePhoneCanSendSms() throws Exception {
        Portal portal = Phone.standIn(false);

        Phone.select("Vote by text");
        assertEquals("You phone does not allow Nuvolink to send SMS messages.", Phone.hint());
        Phone.key(Phone.FIRE);
        assertEquals(0, org.microemu.cldc.sms.Connection.sent.size());

        System.setProperty("wireless.messaging.sms.smsc", "+447700900000");
        Phone.select("Vote by text");
        assertEquals("80080: VOTE YES", org.microemu.cldc.sms.Connection.sent.get(0));
    }
}
