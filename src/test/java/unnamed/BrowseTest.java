/*
 * Walks through browsing: a channel page and its logo, a link and the Back item, the home and news
 * menu commands, and the History page, whose entries reopen earlier pages.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tortenor.mobile.TortenorMIDlet;

import org.junit.Test;

import standin.Portal;

public class BrowseTest {

    @Test
    public void channelsLinksBackHistoryHomeAndPageCommands() throws Exception {
        Portal portal = Phone.standIn(false);

        Phone.select("News");
        Phone.page("News");
        GraphicItem logo = (GraphicItem) TortenorMIDlet.logo;
        // The logo's name must end with the channel's image path, and its image must be loaded.
        assertTrue(logo.name.endsWith("/resources/logo/150/news.png"));
        assertNotNull("the channel's logo is shown above its page", logo.getImage());

        Phone.select("Headlines");
        Phone.page("Headlines");
        Phone.select("Back");
        Phone.page("News");

        Phone.command(Phone.menu("Nuvolink Home"));
        Phone.page("Home");
        Phone.command(Phone.menu("Latest news"));
        Phone.page("Headlines");
        Phone.command(Phone.menu("Nuvolink Home"));
        Phone.page("Home");

        Phone.command(Phone.menu("History"));
        Phone.page("History");
        // History must list Headlines; selecting News there reopens that page.
        Phone.item("Headlines");
        Phone.select("News");
        Phone.page("News");
    }
}
