/*
 * Walks the menu commands: help fetches its page from the server, and About shows version, size
 * and screen. Locked keys neither move the focus nor act until * is pressed. Exit asks for
 * confirmation in the hint box, and the left soft key ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tortenor.mobile.TortenorMIDlet;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import standin.Portal;

public class MenuTest {

    /**
     * Reads a static Command field of the MIDlet by reflection, for commands such as
     * optionsCommand that the test does not reach as a public member.
     */
    private static Command command(String name) throws Exception {
        Field f = TortenorMIDlet.class.getDeclaredField(name);
        f.setAccessible(true);
        return (Command) f.get(null);
    }

    @Test
    public void helpOptionsAboutLockKeysAndExit() throws Exception {
        Portal portal = Phone.standIn(false);

        Phone.command(TortenorMIDlet.helpCommand);
        Phone.page("Help");
        Phone.item("Help for the root page 1");
        assertTrue(portal.requests.contains("help:root:1"));

        Phone.command(command("optionsCommand"));
        Phone.page("Options");
        Phone.select("About");
        FormScreen about = Phone.page("About Nuvolink");
        String text = Phone.textOf(about.getItem(0));
        assertTrue(text, text.contains("Version: 1.0.0 (Nuvolink)\nSize: 176 KB\nScreen: "));

        // The focused item is kept so the test can show that DOWN, pressed while the keys are
        // locked, leaves the focus where it was.
        Item focused = about.getFocusedItem();
        Phone.command(TortenorMIDlet.lockKeysCommand);
        Phone.key(Phone.DOWN);
        assertEquals("Keys locked.", Phone.hint());
        assertSame(focused, about.getFocusedItem());
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("Press * to unlock.", Phone.hint());
        Phone.key('*');
        assertFalse(MainCanvas.areKeysLocked());

        Phone.command(TortenorMIDlet.exitCommand);
        assertEquals("Are you sure you want to exit Nuvolink?", Phone.hint());
        assertNotNull(MainCanvas.hintTarget);
        // LEFT_SOFT answers the exit question; the test then waits until the MIDlet's running flag
        // drops.
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitUntil("the MIDlet to end", () -> !TortenorMIDlet.running);
    }
}
