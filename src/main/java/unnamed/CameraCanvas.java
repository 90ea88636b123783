/*
 * Provides a full-screen viewfinder. The camera's video control draws its live image straight onto
 * this canvas, and paint adds a two-pixel green frame around the edge. Pressing the FIRE game key
 * forwards the capture command to the stored listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VideoControl;

public class CameraCanvas extends Canvas
{
    /**
     * Kept here because Canvas gives no way to read back the listener it was given.
     */
    public CommandListener commandListener;

    public CameraCanvas(VideoControl videoControl)
    {
        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
        videoControl.setVisible(true);
    }

    public void paint(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0x00FF00);
        g.drawRect(0, 0, w-1, h-1);
        g.drawRect(1, 1, w-3, h-3);
    }

    public void setCommandListener(CommandListener commandListener)
    {
        super.setCommandListener(commandListener);
        this.commandListener = commandListener;
    }

    /** Take picture when the 5-way navigator key is pushed */
    public void keyPressed(int keyCode)
    {
        try
        {
            // getGameAction can throw for key codes the device does not map, and such keys are
            // ignored.
            int gameAction = getGameAction(keyCode);
            if (commandListener != null)
            {
                if (gameAction == Canvas.FIRE)
                {
                    // This is the same command object as the on-screen Capture command, so the
                    // listener handles both alike.
                    commandListener.commandAction(CameraItem.captureCommand, this);
                }
            }
        }
        catch (Exception e) { }
    }
}
