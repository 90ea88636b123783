/*
 * Fills in and submits the sign-up form. Missing or out-of-range fields must give a hint and send
 * nothing. Values entered by keys, through a text box, by a toggle, by the date field and by a
 * choice list must then come back on the Received page. The form opened again must show the page's
 * own date.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.tortenor.mobile.TortenorMIDlet;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import standin.Portal;

public class FormTest {

    private static void submit(Portal portal) {
        // The count is taken before selecting, so the wait ends on a new request or on a hint,
        // whichever the submit gives.
        int sent = portal.requests.size();
        Phone.select("Submit");
        Phone.waitUntil("the submit", () -> portal.requests.size() > sent || Phone.hint() != null);
    }

    /** Closes the hint and checks that it said the expected and that nothing was sent */
    private static void expectHint(Portal portal, int sent, String text) throws Exception {
        // sent is the count from before the first submit, so each hint case must leave the
        // portal's requests as they were.
        assertEquals(text, Phone.hint());
        assertEquals("nothing is sent", sent, portal.requests.size());
        Phone.key(Phone.FIRE);
        assertNull(Phone.hint());
    }

    /** Fills the text box shown with the text, and presses OK */
    static void textBox(String text) throws Exception {
        Display display = Display.getDisplay(TortenorMIDlet.instance);
        Phone.waitUntil("the text box", () -> display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) display.getCurrent();
        box.setString(text);
        // textOkCommand is private to the MIDlet, so it is read by reflection.
        Field ok = TortenorMIDlet.class.getDeclaredField("textOkCommand");
        ok.setAccessible(true);
        Command command = (Command) ok.get(null);
        // Runs the OK command on the event thread, as a key press would.
        Phone.onEventThread(() -> TortenorMIDlet.instance.commandAction(command, box));
    }

    @Test
    public void editToggleTypePickExpandSubmitAndReopen() throws Exception {
        Portal portal = Phone.standIn(false);

        Phone.select("More");
        Phone.item("Tortenor has moved to a new home.");

        Phone.select("Sign up");
        Phone.page("Sign Up");
        int sent = portal.requests.size();
        submit(portal);
        expectHint(portal, sent, "Your name is a required field.");

        Phone.focus(Phone.item("Your name"));
        // Multi-tap: 5 once gives "j" and 6 three times gives "o", so the name becomes "jo".
        Phone.keys("5666");
        Phone.key(Phone.FIRE);
        assertEquals("jo", ((TextEditor) Phone.item("Your name")).getValue());

        Phone.select("About you");
        textBox("Hi there");

        Phone.select("Send me news");

        Phone.select("Date of birth");
        // Two digits fill the day (15) and move on to the month, two fill the month (03) and move
        // on to the year, and four fill the year (1850).
        Phone.keys("15031850");
        Phone.key(Phone.FIRE);
        assertEquals("15/03/1850", ((Choice) Phone.item("Date of birth")).getText());
        submit(portal);
        // 1850 lies before the earliest date, so the submit stops with a hint.
        expectHint(portal, sent, "Date of birth must be no earlier than 01/01/1900");
        // the day is fitted to February 1850 while typed, and given back once 2004 is typed
        Phone.select("Date of birth");
        // 1850 is not a leap year (1850 % 4 = 2), so February shows 28. The typed day 29 is kept,
        // and 2004 (divisible by 4, not by 100) lets it show again.
        Phone.keys("29022004");
        Phone.key(Phone.FIRE);

        submit(portal);
        expectHint(portal, sent, "Please select a Favourite colour.");
        Choice2 colour = (Choice2) Phone.item("Favourite colour");
        Phone.focus(colour);
        // Steps the focus up or down until it is on entry 1, which FIRE then picks; that entry
        // comes back as "green".
        while (colour.focusedIndex != 1) {
            Phone.key(colour.focusedIndex > 1 ? Phone.UP : Phone.DOWN);
        }
        Phone.key(Phone.FIRE);

        submit(portal);
        FormScreen received = Phone.page("Received");
        assertNotNull(Phone.find(received, "name = jo"));
        assertNotNull(Phone.find(received, "about = Hi there"));
        assertNotNull(Phone.find(received, "news = yes"));
        assertNotNull(Phone.find(received, "born = 29/02/2004"));
        assertNotNull(Phone.find(received, "colour = green"));

        // the form opened again shows the page's date
        Phone.command(Phone.menu("Nuvolink Home"));
        Phone.page("Home");
        Phone.select("More");
        Phone.select("Sign up");
        Phone.page("Sign Up");
        // The reopened form must show 01/01/2000, not the 29/02/2004 submitted earlier.
        assertEquals("01/01/2000", ((Choice) Phone.item("Date of birth")).getText());
    }
}
