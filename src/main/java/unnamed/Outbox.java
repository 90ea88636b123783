package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Sends the queued requests over the live connection, or over HTTP when there is no socket;
 * a ping when nothing is sent for a ping interval
 * 
 */
public class Outbox implements Runnable {

	/** The requests waiting to be sent */
	public static Vector queue = new Vector();

	private DataOutputStream out;
	private boolean running = false;

	/**
	 * @param out the socket stream; null to post each request over HTTP
	 */
	public Outbox(DataOutputStream out) {
		this.out = out;
	}

	/**
	 * Queues a request and wakes the writer; null only wakes it
	 */
	public static void send(Envelope e) {
		// The queue is only changed or waited on under its own lock.
		synchronized (queue) {
			if (e != null) {
				queue.addElement(e);
			}
			queue.notifyAll();
		}
	}

	public boolean isRunning() {
		return running;
	}

	public void stop() {
		running = false;
		try {
			if (out != null) {
				out.close();
			}
		} catch (Exception e) {
		}
		// Waking the writer lets it see running as false and leave at once, without a ping.
		send(null);
	}

	public void run() {
		running = true;
		try {
			while (running) {
				Envelope e = null;
				synchronized (queue) {
					if (queue.isEmpty()) {
						// The wait ends on send, on stop or after a ping interval.
						queue.wait(TortenorMIDlet.pingInterval);
					}
					// running is checked again after waking, so a stopped writer sends nothing.
					if (running && !queue.isEmpty()) {
						e = (Envelope) queue.elementAt(0);
						queue.removeElementAt(0);
					} else if (running) {
						// nothing sent for a ping interval
						e = new Envelope("chat", "ping");
					}
				}
				if (e != null) {
					if (out != null) {
						// A socket error ends the loop through the outer catch.
						e.write(out);
						out.flush();
					} else {
						try {
							FormScreen page = Http.performRequest(null, e, -1);
							if (page != null) {
								ReaderThread.dispatch(page);
							}
						} catch (Exception x) {
							// not posted: kept first in the queue, and tried again after a ping interval
							synchronized (queue) {
								// Putting the request back first keeps the requests in order.
								queue.insertElementAt(e, 0);
								queue.wait(TortenorMIDlet.pingInterval);
							}
						}
					}
				}
			}
		} catch (Exception x) {
		}
		running = false;
	}
}
