/*
 * Stand-in for the MMAPI (JSR 135) VideoControl interface, which MicroEmulator does not have:
 * only what this project calls. The camera behind it is javax.microedition.media.Manager in stubs/.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

	public static final int USE_DIRECT_VIDEO = 1;

	public Object initDisplayMode(int mode, Object arg);

	public void setVisible(boolean visible);

	public byte[] getSnapshot(String imageType) throws MediaException;
}
