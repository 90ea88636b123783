/*
 * Drives picture taking with video capture switched on through system properties. It covers
 * capture from the camera screen, the preview, attaching, discarding a picture by selecting it
 * again and uploading it. It then sends the picture in a message that comes back into the inbox.
 * snap does the shared part of each capture and returns the byte count shown in the preview.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tortenor.mobile.TortenorMIDlet;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import standin.Portal;

public class CameraTest {

    /** Selects the camera item, captures and attaches the picture; returns the picture's size */
    static int snap(String item) {
        Phone.select(item);
        Display display = Display.getDisplay(TortenorMIDlet.instance);
        Phone.waitUntil("the camera", () -> display.getCurrent() instanceof CameraCanvas);
        CameraCanvas camera = (CameraCanvas) display.getCurrent();
        // The capture command is run on the event thread, passed to the camera's own listener as
        // if chosen there.
        Phone.onEventThread(() -> camera.commandListener.commandAction(CameraItem.captureCommand, camera));
        FormScreen preview = Phone.page("Image Preview");
        // Item 2 of the preview holds the size text; all non-digits are stripped below, so "Image
        // size = 1234 bytes" gives 1234.
        String size = Phone.textOf(preview.getItem(2));
        assertTrue(size, size.matches("Image size = \\d+ bytes"));
        Phone.item("Take another");
        Phone.select("Attach image");
        return Integer.parseInt(size.replaceAll("\\D", ""));
    }

    @Test
    public void captureAttachUploadDiscardAndSendInAMessage() throws Exception {
        // Both properties are set before the phone is started.
        System.setProperty("supports.video.capture", "true");
        System.setProperty("video.snapshot.encodings", "encoding=png");
        Portal portal = Phone.standIn(true);
        // Waits for folder 1, whose first message is read near the end.
        Phone.waitUntil("the folders", () -> Category.find(1) != null);

        Phone.select("Send a picture");
        Phone.page("Send a Picture");
        Phone.select("Upload");
        // Uploading with no picture gives a hint and sends nothing; FIRE closes it.
        assertEquals("Please select an image.", Phone.hint());
        Phone.key(Phone.FIRE);

        int bytes = snap("Your picture");
        Phone.page("Send a Picture");
        CameraItem picture = (CameraItem) Phone.item("Your picture");
        assertNotNull("the form shows the picture", picture.previewImage);
        Phone.select("Your picture");
        // Selecting the item while it holds a picture drops the snapshot instead of opening the
        // camera.
        assertNull("selecting it again discards it", picture.snapshot);
        bytes = snap("Your picture");
        Phone.select("Upload");
        Phone.page("Uploaded");
        // The upload answer must name the file and the same byte count the preview showed.
        Phone.item("picture = snapped.png (" + bytes + " bytes)");

        TextMessagingTest.openFolders();
        Phone.select("New Message");
        Phone.page("Compose Message");
        bytes = snap("Attach Image");
        Phone.page("Compose Message");
        TextMessagingTest.addRecipient("666", "07700900001", false);
        Phone.select("Message");
        FormTest.textBox("Look at this");
        Phone.select("Send");
        Phone.waitUntil("the message back", () -> Phone.messages.contains("New message received. Push right to view."));
        // The newest message in folder 1 holds the image as part 1, with as many bytes as were
        // captured.
        Link received = Category.find(1).childAt(0);
        assertEquals(bytes, ((GraphicItem) received.parts[1]).data.length);
        TextMessagingTest.openFolders();
        Phone.select("Inbox <b>( 1 )</b>");
        Phone.select("** user1");
        Phone.page("Message");
        FormScreen message = MainCanvas.currentPage;
        GraphicItem image = (GraphicItem) message.getItem(message.size() - 1);
        // The image shown in the opened message must be 160 pixels wide.
        assertEquals(160, image.getImage().getWidth());
    }
}
