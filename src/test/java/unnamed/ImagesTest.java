/*
 * Checks that page graphics are loaded, with the cross image for one the server lacks. It also
 * checks that image links open the Image page, with a loaded picture or a not-found message.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import standin.Portal;

public class ImagesTest {

    /**
     * Looks only at the top-level items of the current page and matches on the graphic's name. It
     * throws instead of returning null, so a missing graphic fails the test with its name.
     */
    private static GraphicItem graphic(String name) {
        FormScreen p = MainCanvas.currentPage;
        for (int i = 0; i < p.size(); i++) {
            if (p.getItem(i) instanceof GraphicItem && name.equals(((GraphicItem) p.getItem(i)).name)) {
                return (GraphicItem) p.getItem(i);
            }
        }
        throw new AssertionError("no graphic " + name);
    }

    @Test
    public void pageGraphicsLoadAndImageLinksOpenTheImagePage() throws Exception {
        Portal portal = Phone.standIn(false);

        GraphicItem sun = graphic("/img/sun.png");
        GraphicItem none = graphic("/img/none.png");
        // Both images are filled in after the page shows, so the test polls until neither is null
        // before comparing them with the cross.
        Phone.waitUntil("the page graphics", () -> sun.getImage() != null && none.getImage() != null);
        assertNotSame(ImageCache.crossImage, sun.getImage());
        assertSame("a graphic the server does not have shows the cross", ImageCache.crossImage, none.getImage());

        Phone.select("Picture of the day");
        FormScreen image = Phone.page("Image");
        assertNotNull(((GraphicItem) image.getItem(0)).getImage());

        Phone.command(com.tortenor.mobile.TortenorMIDlet.homeCommand);
        Phone.page("Home");
        Phone.select("Missing picture");
        Phone.page("Image");
        Phone.item("The image could not be found.");
    }
}
