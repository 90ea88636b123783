/*
 * Provides a form entry for attaching a camera photo. Selecting it opens a viewfinder built from
 * one Player, VideoControl and CameraCanvas, all shared through static fields, and the canvas
 * reports Capture and Back to the static current item. Capture travels as a %cameracapture
 * request, which handleRequest runs on the worker thread. There, capture takes the snapshot,
 * scales a preview and shows a preview page, then closes the player and clears the shared fields
 * so that the next open builds them again. The preview page's buttons send %back and
 * %removecamera, and handleRequest handles those too.
 */
package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class CameraItem extends Label implements CommandListener
{
    /**
     * Read once in the static block from the supports.video.capture system property.
     */
    public static final boolean videoCaptureSupported;
    /**
     * Set to false in the static block.
     */
    public static final boolean captureDisabled;
    public static final Command captureCommand = new Command("Capture", Command.SCREEN, 0);
    private static final Command backCommand = new Command("Back", Command.SCREEN, 1);

    /**
     * The item that handleRequest and the viewfinder act on. The canvas takes it as its listener
     * only when the canvas is first built, so it must already point at the right item by then.
     */
    public static CameraItem current;

    public static VideoControl videoControl = null;
    public static CameraCanvas cameraCanvas = null;
    private static Player player = null;

    /**
     * Raw image bytes in the encoding chosen by capture. It is null until a picture is taken, and
     * again after select discards it.
     */
    public byte[] snapshot;
    public Image previewImage;
    /**
     * Becomes snapped. followed by the chosen type, such as snapped.jpeg, and stays empty until
     * capture.
     */
    public String fileName = "";
    public final boolean required;

    public CameraItem(String title, String message, boolean required)
    {
        super((byte) 23, title, message, null);

        this.required = required;

        // Sizes the item from the message text alone, since there is no preview yet.
        updateHeight();
    }

    public Item copy(boolean orphan, boolean reuse)
    {
        if (reuse)
        {
            // Returns the shared current item, not this one.
            return current;
        }
        else
        {
            // The snapshot, preview and file name are not carried into the new item.
            return new CameraItem(label, TextLayout.textOf(resource), required);
        }
    }

    public void select()
    {
        // Selecting an item that holds a snapshot discards the picture instead of opening the
        // camera.
        if (snapshot != null)
        {
            // Discard the current snapshot
            snapshot = null;
            previewImage = null;
            updateHeight();

            // Return to showing the page normally
            TortenorMIDlet.showPage(page);
        }
        else
        {
            // captureDisabled is always false, so the choice comes down to videoCaptureSupported.
            if (videoCaptureSupported && !captureDisabled)
            {
                openCamera(null);
            }
            else if (!captureDisabled && !videoCaptureSupported)
            {
                MainCanvas.showHint("Your phone does not give Pinwheel any way of taking pictures.", null);
            }
        }
    }

    public static void openCamera(Envelope errorEnvelope)
    {
        try
        {
            // The player is created only when none is held, and it is then moved through realize,
            // prefetch and start as its current state requires.
            if (player == null)
            {
                player = Manager.createPlayer("capture://video");
            }
            if (player.getState() == Player.UNREALIZED)
            {
                player.realize();
            }
            if (player.getState() != Player.PREFETCHED)
            {
                player.prefetch();
            }
            if (player.getState() != Player.STARTED)
            {
                player.start();
            }

            if (videoControl == null)
            {
                videoControl = (VideoControl) player.getControl("VideoControl");
            }

            // The canvas and its two commands are built once and kept until capture clears them.
            if (cameraCanvas == null)
            {
                cameraCanvas = new CameraCanvas(videoControl);
                cameraCanvas.addCommand(captureCommand);
                cameraCanvas.addCommand(backCommand);
                cameraCanvas.setCommandListener(current);
            }

            // Show the screen that the user looks through
            TortenorMIDlet.show(cameraCanvas);
            cameraCanvas.repaint();                
        }
        catch (IOException e)
        {
            // Other failures only show a hint and leave the current screen in place.
            MainCanvas.showHint("This phone does not support Pinwheel camera option.", null);
        }
        catch (MediaException e)
        {
            MainCanvas.showHint("This phone does not support Pinwheel camera option.", null);
        }
        catch (java.lang.SecurityException e)
        {
            // A refused permission shows an error page built for the given envelope, and
            // errorEnvelope is null when select makes the call.
            TortenorMIDlet.showPage(TortenorMIDlet.buildErrorPage(errorEnvelope, new IOException("*Pinwheel was not given permission to use the camera.")));
        }
        catch (Exception e)
        {
            MainCanvas.showHint("This phone does not support Pinwheel camera option.", null);
        }
    }

    public void capture()
    {
        try
        {
            // Picks the snapshot format from the list the device reports in
            // video.snapshot.encodings. The order of preference is jpeg, bmp, jpg and png, with
            // lower case tried before upper case for each.
            String prefix = "encoding=";
            String encoding = System.getProperty("video.snapshot.encodings");
            
            String type = null;
            if (encoding != null)
            {
                // The encoding= prefix is kept only when the reported list uses it. Example:
                // encoding=jpeg encoding=png gives encoding=jpeg, while png bmp gives bmp, because
                // bmp is checked before png.
                if (encoding.indexOf("encoding") == -1)
                {
                    prefix = "";
                }
                if (encoding.indexOf("jpeg") != -1)
                {
                    type = "jpeg";
                }
                else if (encoding.indexOf("JPEG") != -1)
                {
                    type = "JPEG";
                }
                else if (encoding.indexOf("bmp") != -1)
                {
                    type = "bmp";
                }
                else if (encoding.indexOf("BMP") != -1)
                {
                    type = "BMP";
                }
                else if (encoding.indexOf("jpg") != -1)
                {
                    type = "jpg";
                }
                else if (encoding.indexOf("JPG") != -1)
                {
                    type = "JPG";
                }
                else if (encoding.indexOf("png") != -1)
                {
                    type = "png";
                }
                else if (encoding.indexOf("PNG") != -1)
                {
                    type = "PNG";
                }
            }

            // With no recognised type, getSnapshot receives null, which asks for the default
            // format, and the file name uses png.
            if (type == null)
            {
                type = "png";
                encoding = null;
            }
            else
            {
                encoding = prefix + type;
            }

            // Blocks until the picture is taken and returns the encoded image bytes.
            snapshot = videoControl.getSnapshot(encoding);
            fileName = "snapped." + type;

            player.deallocate();
            player.stop();


            // Scale the preview image down to fit in the canvas
            previewImage = scaleImage(Image.createImage(snapshot, 0, snapshot.length));

            // Build the preview screen
            updateHeight();

            // Attach image sends %back, which keeps the snapshot and returns to the item's page.
            // Take another sends %removecamera, which opens the viewfinder again.
            Item[] contents = new Item[4];
            contents[0] = new ButtonItem("Attach image", "%back");
            contents[1] = new ButtonItem("Take another", "%removecamera");
            contents[2] = new Label2("Image size = " + snapshot.length + " bytes");
            contents[3] = new GraphicItem(previewImage, 1, 1);


            // The originating page's request channel and text become the new page's screen id and
            // title.
            FormScreen preview = new FormScreen(page.request.channel, page.request.text, "Image Preview", true, null, contents);

            // Show the image preview page
            TortenorMIDlet.showPage(preview);

            // Requests a collection once the large decode and scaling work is done.
            System.gc();
        }
        catch (SecurityException e)
        {
            // Permission errors go on to the caller, and the finally block still releases the
            // player.
            throw e;
        }
        catch (Exception e)
        {
            // Back from the viewfinder to the page, saying so
            TortenorMIDlet.showPage(page);
            MainCanvas.showHint("The picture could not be taken.", null);
        }
        finally
        {
            // After every capture attempt the player is closed and the shared video control and
            // canvas are dropped, so the next openCamera builds new ones.
            if (player != null)
            {
                stopPlayer();
                // Released in whatever state the failure left it
                player.close();
                player = null;
            }
            videoControl = null;
            cameraCanvas = null;
        }
    }

    /**
     * Deallocates a prefetched player, then stops it, ignoring any failure to stop.
     */
    public synchronized void stopPlayer()
    {
        if (player.getState() == Player.PREFETCHED)
        {
            player.deallocate();
        }
        try
        {
            player.stop();
        }
        catch (MediaException e) { }
    }

    /**
     * Shrinks the image to half the content width while keeping its aspect ratio. An image that is
     * already that narrow is returned as it is, and a failure while scaling returns null.
     */
    private static Image scaleImage(Image raw)
    {
        Image photoImage = null;
        int previewWidth = MainCanvas.rightEdge / 2;
        if (previewWidth >= raw.getWidth())
        {
            photoImage = raw;
        }
        else
        {
            try
            {
                int rawWidth = raw.getWidth();
                int rawHeight = raw.getHeight();
                // Example: a 480 by 360 snapshot with previewWidth 120 gives a height of 360 * 120
                // / 480 = 90.
                int height = rawHeight * previewWidth / rawWidth;
                Image resizedImage = Image.createImage(previewWidth, height);
                Graphics resized = resizedImage.getGraphics();

                for (int y = 0; y < height; y++)
                {
                    for (int x = 0; x < previewWidth; x++)
                         {
                        // Nearest-neighbour copy: the clip lets one pixel through, and the raw
                        // image is drawn offset so that source pixel (x * rawWidth / previewWidth,
                        // y * rawHeight / height) lands at (x, y). With the numbers above, x = 10
                        // maps to source column 40, so dX = 10 - 40 = -30.
                        resized.setClip(x, y, 1, 1);
                        int dX = x - (x * rawWidth / previewWidth);
                        int dY = y - (y * rawHeight / height);
                        resized.drawImage(raw, dX, dY, Graphics.LEFT | Graphics.TOP);
                    }
                }
                // Makes an immutable copy of the mutable drawing buffer.
                photoImage = Image.createImage(resizedImage);
                resizedImage = null;

            }
            catch (Exception e) { }
        }
        return photoImage;
    }

    /**
     * Dispatches the camera requests by their text, and any other text does nothing.
     */
    public static void handleRequest(Envelope request)
    {
        FormScreen toShow = null;
        String text = request.text;
        if (text.equals("%cameraopen"))
        {
            openCamera(request);
        }
        else if (text.equals("%cameracapture"))
        {
            // Capture runs only on the worker thread. A call from any other thread queues the
            // request for that thread instead.
            if (TortenorMIDlet.isWorkerThread())
            {
                current.capture();
            }
            else
            {
                TortenorMIDlet.instance.queueRequest(request);
            }
        }
        else if (text.equals("%removecamera"))
        {
            openCamera(request);
        }
        else if (text.equals("%back"))
        {
            // Keeps the snapshot when there is one, and otherwise drops only a stale preview,
            // before returning to the item's page.
            if (current.snapshot == null)
            {
                current.previewImage = null;
            }
            toShow = current.page;
        }
        if (toShow != null)
        {
            TortenorMIDlet.showPage(toShow);
        }
    }

    /**
     * Height is the message text plus 2 pixels, plus the preview's height when there is one. The
     * page is laid out again only when the height changes, so the tops of the items below follow
     * it.
     */
    private void updateHeight()
    {
        int h = resource.height + 2;
        if (previewImage != null)
        {
            h += previewImage.getHeight();
        }
        if (h != height)
        {
            height = h;
            if (page != null)
            {
                page.layout(false);
            }
        }
    }

    public void commandAction(Command command, Displayable d)
    {
        // The picture is not taken in this callback. It goes out as a %cameracapture request for
        // the page's screen.
        if (command == captureCommand)
        {
            TortenorMIDlet.instance.loadRequest(new Envelope(page.screenId, "%cameracapture", null, false));
        }
        else if (command == backCommand)
        {
           // Back returns to the page and stops the player, but leaves it open for the next
           // openCamera.
           TortenorMIDlet.showPage(page);
           stopPlayer();
        }
    }

    public boolean equals(Object o)
    {
        boolean match = false;
        if (o != null)
        {
            if (this == o)
            {
                match = true;
            }
            else if (o instanceof CameraItem)
            {
                CameraItem i = (CameraItem)o;
                // Only items without a snapshot can be equal, and then only by label.
                match = snapshot == null && i.snapshot == null &&label.equals(i.label);
            }
        }
        return match;
    }

    public void write (DataOutputStream messageStream) throws IOException
    {
        // Stream layout is type byte 23, then the label, the file name and a byte count (0 with no
        // snapshot), then that many raw bytes.
        messageStream.writeByte(23);
        messageStream.writeUTF(label);
        messageStream.writeUTF(fileName);
        if (snapshot == null)
        {
            messageStream.writeInt(0);
        }
        else
        {
            int rawLength = snapshot.length;
            messageStream.writeInt(rawLength);
            for (int j = 0; j < rawLength; j++)
            {
                messageStream.writeByte(snapshot[j]);
            }
        }
    }

    public static CameraItem read(DataInputStream messageStream) throws IOException
    {
        // Reads a label, a message and a required flag, and returns an item with no snapshot.
        String label = messageStream.readUTF();
        String text = messageStream.readUTF();
        boolean required = messageStream.readBoolean();

        return new CameraItem(label, text, required);
    }

    static
    {
        videoCaptureSupported = "true".equals(System.getProperty("supports.video.capture"));
        captureDisabled = false;
    }
}
