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

                    dispatch(Form.read(input, true));

                    if (!Navigator.keepTrying) {
                        Navigator.keepTrying = true;
                    }

                    Navigator.setPresenceFlag(2, false);

                }

            } catch (Exception e) {

                /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
                 *
                 * If session ran out of time, or other exception:
                 *
                 * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
                Navigator.setPresenceFlag(2, false);

                if (Navigator.isConnected()) {

                    Navigator.disconnect();

                    if (TortenorMIDlet.running) {
                        Display2.showMessage(new StringBuffer().append("Lost Connection (r")
                                .append(Item.lastType).append("), reconnecting ...").toString(), null, false);

                        Navigator.requestScreen("reconnect");
                    }

                }

            }
        }

        running = false;
    }

    public static void dispatch(Form request) {
        try {
            /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
             *
             * Process:
             *   - ''alert'' title = show subtitle as a hint
             *   - ''ticker'' title = display message
             *   - ''sportwatch'' screen = pass to SportWatch
             *   - otherwise, pass to navigator
             *
             * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
            if ("alert".equals(request.title)) {

                if (request.subtitle != null) {
                    Display2.showHint(request.subtitle, null);
                }

            } else if ("ticker".equals(request.title)) {

                Request alternative;
                if (request.footer != null) {
                    alternative = new Request(request.screenId, request.title, null, false);
                } else {
                    alternative = null;
                }

                Display2.showMessage(request.subtitle, alternative, !request.showBack);

            } else {

                if (request.screenId.equals("sportwatch")) {
                    SportWatch.handleMessage(request);
                } else {

                    Navigator.handleIncomingMessage(request);
                }
            }
        } catch (Exception e) {
            // ignored
        }
    }
}
