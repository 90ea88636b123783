/*
 * Writes items with Item.writeItem and reads them back with Item.fromBytes, checking that each
 * field survives. The items cover a setting label, a category, a sent link with a text part and a
 * picture part, a contact, and a graphic wrapping a button. A separate test checks that a graphic
 * holding no bytes shows ImageCache.crossImage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every kind of item that RMS stores comes back from its record as the same item */
public class ItemTagTest {

    /**
     * Items are built only after the emulator has started the MIDlet, which first initializes its
     * classes. The closed port means no server ever answers.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(Phone.jad(Phone.closedPort()));
    }

    /**
     * Serializes the item into memory and decodes it at once, passing null as the second argument
     * of fromBytes.
     */
    private static Item roundTrip(Item item) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Item.writeItem(new DataOutputStream(bytes), item);
        return Item.fromBytes(bytes.toByteArray(), null);
    }

    @Test
    public void settingCategoryLinkAndContactComeBackFromTheirRecords() throws Exception {
        Label setting = (Label) roundTrip(new Label((byte) 12, "time", null, "Ann"));
        assertEquals(12, setting.type);
        assertEquals("time", setting.label);
        assertEquals("Ann", setting.getValue());

        Category.register(7, "Work");
        Item written = Category.find(7);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Item.writeItem(new DataOutputStream(bytes), written);
        // The category is unregistered between the write and the read, so the one checked is
        // decoded while id 7 is not registered.
        Category.unregister(7);
        Category folder = (Category) Item.fromBytes(bytes.toByteArray(), null);
        assertEquals(7, folder.kind);
        assertEquals("Work", folder.label);

        Link sent = new Link(Link.sendKind, 2, 4, "Bob <0712>", null, null, null,
                new Item[] {new Label2("hello"), new GraphicItem("snapped.png", new byte[] {1, 2, 3})});
        bytes = new ByteArrayOutputStream();
        Item.writeItem(new DataOutputStream(bytes), sent);
        // The links are cleared before the read in the same way. Matching sent.id shows the id
        // travels in the record itself.
        Link.clearAll();
        Link message = (Link) Item.fromBytes(bytes.toByteArray(), null);
        assertEquals(sent.id, message.id);
        assertEquals(2, message.folderId);
        assertEquals(4, message.flags);
        assertEquals("Bob <0712>", message.recipient);
        // The sender passed as null comes back null rather than as an empty string.
        assertNull(message.sender);
        assertEquals("hello", TextLayout.textOf(((Label2) message.parts[0]).text));
        assertEquals(3, ((GraphicItem) message.parts[1]).data.length);

        Contact2 contact = (Contact2) roundTrip(new Contact2("bob@im", "Bob", 3, "Friends", 30, "out to lunch", null));
        assertEquals("bob@im", contact.address);
        assertEquals("Bob", contact.nick);
        assertEquals(3, contact.accountId);
        assertEquals("Friends", contact.group);
        assertEquals(30, contact.status);
        assertEquals("out to lunch", contact.statusText);

        // Per the asserts below, the arguments 1, 40, 30 and 2 come back as margin 1, image width
        // 40, image height 30 and padding 2. The wrapped ButtonItem keeps its action name "sun".
        GraphicItem picture = (GraphicItem) roundTrip(new GraphicItem("/img/sun.png", 1, 40, 30, 2, new ButtonItem("Sun", "sun")));
        assertEquals("/img/sun.png", picture.name);
        assertEquals(40, picture.imageWidth);
        assertEquals(30, picture.imageHeight);
        assertEquals(1, picture.margin);
        assertEquals(2, picture.padding);
        assertEquals("sun", ((ButtonItem) picture.child).actionName);
    }

    @Test
    public void aPictureThatDoesNotDecodeShowsAsAFailedImage() throws Exception {
        // The zero-length picture sits on a page, and its image is ImageCache.crossImage itself.
        FormScreen page = new FormScreen("root", "p", "Pictures", true, null, new Item[] {new GraphicItem("empty.png", new byte[0])});
        assertSame(ImageCache.crossImage, ((GraphicItem) page.getItem(0)).getImage());
    }
}
