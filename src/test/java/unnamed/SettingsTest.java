/*
 * Checks that Options stores a name and a ping interval, and that both come back in a fresh start
 * against a closed port. It also checks that Reset messaging clears the sender, and that a
 * descriptor with another RMA-ident clears the old account. The text checked after each start has
 * the form of PhoneProcess's STATE line.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tortenor.mobile.TortenorMIDlet;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import standin.Portal;

public class SettingsTest {

    /**
     * Presses key code -8 until the editor's value is empty, then types and confirms with FIRE.
     * Without emptying it first, the new digits would join the old value.
     */
    static void replaceText(String field, String keys) {
        TextEditor editor = (TextEditor) Phone.item(field);
        Phone.focus(editor);
        while (editor.getValue().length() > 0) {
            Phone.key(-8);
        }
        Phone.keys(keys);
        Phone.key(Phone.FIRE);
    }

    @Test
    public void settingsAreStoredAndAppliedAtTheNextStartAndAnAccountCanBeCleared() throws Exception {
        Portal portal = Phone.standIn(false);
        Field options = TortenorMIDlet.class.getDeclaredField("optionsCommand");
        options.setAccessible(true);

        Phone.command((Command) options.get(null));
        Phone.page("Options");
        // In multi-tap, 5 then 666 types "jo", which is what the later sender=jo check expects.
        replaceText("Your name", "5666");
        replaceText("Ping interval (ms)", "20000");
        Phone.select("Save");
        Phone.page("Options saved");
        assertEquals(20000, TortenorMIDlet.pingInterval);

        // With the descriptor pointing at a closed port, each restart ends on the Error page. Only
        // what was stored shapes the state read back.
        String offline = Phone.jad(Phone.closedPort());
        String again = Phone.startAgain(offline, "Error");
        assertTrue(again, again.contains("pingInterval=20000 sender=jo "));

        Phone.command((Command) options.get(null));
        Phone.page("Options");
        Phone.select("Reset messaging");
        Phone.page("Messaging reset");
        assertNull(ChatController.senderName);
        again = Phone.startAgain(offline, "Error");
        // After the reset, the ident stays the same, the ping interval is back to 15000 and the
        // sender is null.
        assertTrue(again, again.contains("ident=" + TortenorMIDlet.ident + " pingInterval=15000 sender=null "));

        // A descriptor whose RMA-ident differs from the stored one leads to the hint that an old
        // account was found and cleared.
        again = Phone.startAgain(Phone.jad(Phone.closedPort(), "RMA-ident: someone-else"), "Error");
        assertTrue(again, again.contains("ident=someone-else pingInterval=15000 sender=null hint=Old account found and cleared."));
    }
}
