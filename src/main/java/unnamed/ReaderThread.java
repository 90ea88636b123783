/*
 * Reads frames from a data input stream on its own thread and routes each one to an alert hint, a
 * ticker message, SportWatch or ChatController. After every frame it sets
 * ChatController.keepTrying and clears activity flag 2. A read failure ends the loop; if
 * ChatController still reports a connection, the thread disconnects and, while the MIDlet is
 * running, shows a lost-connection message and starts the "reconnect" action. stop() clears
 * running and closes the stream, so a blocked read fails and the loop ends.
 */
package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

public class ReaderThread implements Runnable {

    private java.io.DataInputStream input = null;
    private boolean running = false;

    public ReaderThread(java.io.DataInputStream inStream) {
        input = inStream;
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
        if (input != null) {
            try {
                // Closing the stream makes a read that is blocked in run() fail, which ends the
                // loop through its catch block.
                input.close();
            } catch (java.io.IOException ioe) {
            }// ignore
            input = null;
        }
    }

    public void run() {

        if (input != null) {
            running = true;

            try {
                while (running) {

                    // dispatch swallows its own exceptions, so only a read failure reaches the
                    // catch below.
                    dispatch(FormScreen.read(input, true));

                    if (!ChatController.keepTrying) {
                        ChatController.keepTrying = true;
                    }

                    ChatController.setActivityFlag(2, false);

                }

            } catch (Exception e) {

                /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
                 *
                 * If session ran out of time, or other exception:
                 *
                 * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
                ChatController.setActivityFlag(2, false);

                // If the connection is already torn down, the loop just ends and no reconnect
                // starts.
                if (ChatController.isConnected()) {

                    ChatController.disconnect();

                    if (TortenorMIDlet.running) {
                        // The message includes Item.lastType after "(r".
                        MainCanvas.showMessage(new StringBuffer().append("Lost Connection (r")
                                .append(Item.lastType).append("), reconnecting ...").toString(), null, false);

                        ChatController.startAction("reconnect");
                    }

                }

            }
        }

        // Also reset after a failure, so isRunning reports false once run returns.
        running = false;
    }

    public static void dispatch(FormScreen frame) {
        try {
            /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
             *
             * Process:
             *   - ''alert'' title = show subtitle as a hint
             *   - ''ticker'' title = display message
             *   - ''sportwatch'' screen = pass to SportWatch
             *   - otherwise, pass to ChatController
             *
             * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
            if ("alert".equals(frame.title)) {

                if (frame.subtitle != null) {
                    MainCanvas.showHint(frame.subtitle, null);
                }

            } else if ("ticker".equals(frame.title)) {

                Envelope link;
                if (frame.footer != null) {
                    // The ticker's footer becomes a non-sticky link on the frame's screenId
                    // channel; without a footer the message has no link. The third argument is the
                    // inverse of showBack.
                    link = new Envelope(frame.screenId, frame.footer, null, false);
                } else {
                    link = null;
                }

                MainCanvas.showMessage(frame.subtitle, link, !frame.showBack);

            } else {

                if (frame.screenId.equals("sportwatch")) {
                    SportWatch.handleMessage(frame);
                } else {

                    ChatController.handleIncomingMessage(frame);
                }
            }
        } catch (Exception e) {
            // ignored
        }
    }
}
