/*
 * Stand-in for the phone's camera, in place of MicroEmulator's MMAPI Manager (which answers no
 * camera): createPlayer("capture://video") gives a player whose VideoControl draws a fresh picture,
 * with the time and the shot's number, for each snapshot, as a PNG. Other locators are refused.
 * It goes on the emulator's classpath before MicroEmulator.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!"capture://video".equals(locator)) {
            throw new MediaException("no player for " + locator);
        }
        return new Camera();
    }

    private static final class Camera implements Player, VideoControl {
        private static int shots;
        private int state = UNREALIZED;

        /**
         * These state changes never throw; MMAPI throws IllegalStateException when a closed player
         * is called.
         */
        public void realize() {
            state = REALIZED;
        }

        public void prefetch() {
            state = PREFETCHED;
        }

        public void start() {
            state = STARTED;
        }

        public void stop() {
            if (state == STARTED) {
                state = PREFETCHED;
            }
        }

        public void deallocate() {
            if (state >= PREFETCHED) {
                state = REALIZED;
            }
        }

        public void close() {
            state = CLOSED;
        }

        public int getState() {
            return state;
        }

        /**
         * Only the short name matches here. MMAPI also accepts the full name
         * javax.microedition.media.control.VideoControl.
         */
        public Control getControl(String type) {
            return "VideoControl".equals(type) ? this : null;
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public Object initDisplayMode(int mode, Object arg) {
            return null;
        }

        public void setVisible(boolean visible) {
        }

        /**
         * The imageType is ignored and the result is always a PNG. MMAPI refuses an unsupported
         * format with MediaException.
         */
        public byte[] getSnapshot(String imageType) throws MediaException {
            BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.getHSBColor((++shots * 0.17f) % 1, 0.5f, 1f));
            g.fillRect(0, 0, 160, 120);
            g.setColor(Color.BLACK);
            g.drawString("Shot " + shots, 10, 50);
            g.drawString(new java.util.Date().toString().substring(11, 19), 10, 70);
            g.dispose();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "png", out);
                return out.toByteArray();
            } catch (IOException e) {
                throw new MediaException(e.getMessage());
            }
        }

        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return 0;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "video/x-capture";
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }
    }
}
