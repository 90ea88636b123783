/*
 * Queue of pending requests in a static Vector shared by all callers: enqueue appends at the tail
 * unless an equal entry is already waiting, and dequeue removes and returns the head in arrival
 * order.
 */
package unnamed;

import java.util.Vector;

public class QueuedRequest {

  private static Vector queue = new Vector();

  public final String text;
  public final Envelope request;
  public final boolean urgent;
  public final int endX;
  public int x;

  public QueuedRequest(String text, Envelope req, boolean urgent, int x, int endX) {
    this.text = text;
    this.request = req;
    this.urgent = urgent;
    this.x = x;
    this.endX = endX;
  }

  public static void enqueue(QueuedRequest newRequest) {
    boolean exists = false;
    Object oldRequest = null;
    // Scans from the newest entry back; equality ignores x and endX.
    for (int n = queue.size() - 1; !exists && n > -1; n--) {
      oldRequest = queue.elementAt(n);
      exists = newRequest.equals(oldRequest);
    }
    if (!exists)
      queue.addElement(newRequest);
  }

  public static QueuedRequest dequeue() {
    // Returns null when the queue is empty.
    QueuedRequest q = null;
    if (queue.size() > 0) {
      q = (QueuedRequest) queue.elementAt(0);
      queue.removeElementAt(0);
    }
    return q;
  }

  public boolean equals(Object anObject) {
    boolean eq = false;
    if (anObject != null && anObject instanceof QueuedRequest) {
      QueuedRequest q = (QueuedRequest) anObject;
      eq = text.equals(q.text) &&
      (request == null && q.request == null || request != null && request.equals(q.request)) &&
      urgent == q.urgent;
    }
    return eq;
  }

}
