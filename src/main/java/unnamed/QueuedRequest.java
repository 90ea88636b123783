package unnamed;

import java.util.Vector;

public class QueuedRequest {

  private static Vector queue = new Vector();

  public final String name;
  public final Envelope request;
  public final boolean persistent;
  public final int priority;
  public int retries;

  public QueuedRequest(String name, Envelope req, boolean persistent, int retries, int priority) {
    this.name = name;
    this.request = req;
    this.persistent = persistent;
    this.retries = retries;
    this.priority = priority;
  }

  public static void enqueue(QueuedRequest newRequest) {
    boolean exists = false;
    Object oldRequest = null;
    for (int n = queue.size() - 1; !exists && n > -1; n--) {
      oldRequest = queue.elementAt(n);
      exists = newRequest.equals(oldRequest);
    }
    if (!exists)
      queue.addElement(newRequest);
  }

  public static QueuedRequest dequeue() {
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
      eq = name.equals(q.name) &&
      (request == null && q.request == null || request != null && request.equals(q.request)) &&
      persistent == q.persistent;
    }
    return eq;
  }

}
