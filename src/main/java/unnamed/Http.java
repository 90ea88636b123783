/*
 * Runs blocking HTTP exchanges on short-lived worker threads while the calling thread waits on a
 * shared lock. sendRequest and loadImage take a new id from requestCounter, start a worker built
 * around an Http instance and wait; the worker's run performs the POST or image GET and hands the
 * outcome to deliverResult, deliverImage or deliverError, which fill static slots, set state and
 * notify the lock. A delivery counts only while its id still equals requestCounter, so bumping the
 * counter in retry ends the wait and drops late replies. configure sets the base, post and image
 * URLs and whether plain HTTP is in use.
 */
package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class Http implements Runnable {
	private static ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public static String baseUrl;
	public static String inUrl;
	public static String imageUrl;
	public static String sessionCookie;

	/**
	 * Progress of the current exchange: SENDING_REQUEST while a worker posts, WAITING_RESPONSE
	 * once a 200 response has come back, RESULT_READY after a delivery, and 0 when a null
	 * logged-in result asks the waiting loop to send again.
	 */
	private static int state;
	/**
	 * Id of the newest request; the waiting loops and every deliver method compare their own id
	 * with it, and anything older is ignored.
	 */
	private static int requestCounter;
	/**
	 * Deliveries accepted since the current request began; deliverResult uses it so that a null
	 * form while logged in causes only one resend.
	 */
	private static int notifyCount;
	private static Object lock;
	private static Hashtable cache;

	/**
	 * Hand-off slots filled by the deliver methods under the lock and read by the waiting caller
	 * after its loop ends.
	 */
	private static String errorMessage;
	private static FormScreen pendingResult;
	private static Image pendingImage;

	// States shared between the waiting caller and the worker thread
	private static final int RESULT_READY = 1;
	private static final int SENDING_REQUEST = 2;
	private static final int WAITING_RESPONSE = 3;

	public static boolean plainHttp;

	/**
	 * Most recently constructed worker; retry passes it to a new thread after moving the counter
	 * on.
	 */
	private static Http current;
	public Envelope request;
	private int requestId;
	/**
	 * Set by cancel; stops performRequest from falling back to plain HTTP.
	 */
	private boolean aborted;
	/**
	 * Connection and streams of the running exchange, stored so cancel can close them from another
	 * thread.
	 */
	private HttpConnection connection;
	public DataOutputStream outStream = null;
	public InputStream inStream = null;
	private String path = null;

	static {
		requestCounter = 0;
		notifyCount = 0;
		plainHttp = false;
		lock = new Object();
		current = null;
		cache = new Hashtable(2);
		// Starts on HTTPS; performRequest may later switch all URLs to plain HTTP.
		configure("https://");
	}

	private Http(Envelope req, int requestId) {
		this.request = req;
		this.requestId = requestId;
		Http.current = this;
	}

	private Http(String path, int requestId) {
		this.path = path;
		this.requestId = requestId;
		Http.current = this;
	}

	/**
	 * With an envelope it posts it and delivers either the parsed form or an error text, a
	 * SecurityException becoming a permission form rather than an error. Otherwise it fetches the
	 * image at path and delivers it, null standing for any failure.
	 */
	public void run() {
		if (request != null) {
			FormScreen fs = null;
			String msg = null;
			try {
				fs = performRequest(this, request, requestId);
			} catch (SecurityException e) {
				fs = new FormScreen(
					TortenorMIDlet.currentPlace.name,
					"permission",
					"Permission Required",
					true,
					null,
					(Category.find(1) != null ? new Item[] {
						new Label2("Permission Required", true, 1),
						new Label2("The application cannot run without permission to call the server. Please check in the application manager or when you are asked that permission is granted."),
						ChatController.textService
						} : new Item[] {
							new Label2("Permission Required", true, 1),
							new Label2("The application cannot run without permission to call the server. Please check in the application manager or when you are asked that permission is granted."),
							null
						}
					));
			} catch (IOException e) {
				// IOException texts may start with '*' to mark text meant for the user; other
				// exceptions give their toString.
				msg = e.getMessage();
			} catch (Exception e) {
				msg = e.toString();
			}
			finally {
				// Clears the references so a later cancel on this instance finds nothing left to
				// close.
				inStream = null;
				outStream = null;
				connection = null;
			}
			if (msg != null)
				deliverError(msg, requestId);
			else
				deliverResult(fs, requestId);
		} else if (path != null) {
			Image img = null;
			if (!path.startsWith("http"))
				path = imageUrl + path;
			else if (path.startsWith("http://") && !plainHttp)
				path = "https://" + path.substring("http://".length());
			try {
				connection = openConnection(path);
				connection.setRequestMethod("GET");
				int code = connection.getResponseCode();
				if (code == HttpConnection.HTTP_OK) {
					inStream = connection.openInputStream();
					int length = (int) connection.getLength();
					// A length of -1 means unknown and still decodes; only an explicit zero length
					// leaves img null.
					if (length != 0)	img = Image.createImage(inStream);
				}
			} catch (Exception e) {
				img = null;
			} finally {
				closeQuietly(connection, inStream, null);
			}
			deliverImage(path, img, requestId);
		}
	}

	/**
	 * Closing the connection and streams makes a blocked read or write in the worker fail, and the
	 * notify wakes the waiting caller so it rechecks its loop.
	 */
	public void cancel() {
		aborted = true;
		closeQuietly(connection, inStream, outStream);
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * Moving the counter on makes the current wait loop exit and any reply carrying the old id be
	 * dropped.
	 */
	public static void retry() {
		requestCounter++;
		if (current != null)
			new Thread(new OnceTask(current)).start();
	}

	private static void configure(String protocol) {
		if (TortenorMIDlet.serverUrl != null)
			baseUrl = protocol + TortenorMIDlet.serverUrl;
		else
			baseUrl = protocol + "www.brightcast.example";
		inUrl = baseUrl + "/in";
		imageUrl = protocol + TortenorMIDlet.imageServerUrl;
		plainHttp = !"https://".equals(protocol);
	}

	/**
	 * A null envelope gives null without any network use. A SecurityException raised on the
	 * calling thread yields the same permission form as in run, minus the trailing null item.
	 */
	public static FormScreen sendRequest(Envelope req) throws IOException {
		if (req == null) { return null; }
		try {
			return sendAndWait(req);
		} catch (SecurityException e) {
			return new FormScreen(
				TortenorMIDlet.currentPlace.name,
				"permission",
				"Permission Required",
				true,
				null,
				(Category.find(1) != null ? new Item[] {
					new Label2("Permission Required", true, 1),
					new Label2("The application cannot run without permission to call the server. Please check in the application manager or when you are asked that permission is granted."),
					ChatController.textService
					} : new Item[] {
						new Label2("Permission Required", true, 1),
						new Label2("The application cannot run without permission to call the server. Please check in the application manager or when you are asked that permission is granted.")
					}
				));
		}
	}

	/**
	 * Same waiting scheme as sendAndWait but for an image GET, waiting up to 20 seconds per
	 * attempt; a timeout delivers a null image instead of an error. Throws InterruptedIOException
	 * when a newer request replaced this one.
	 */
	public static Image loadImage(String path) throws IOException {
		Image img = null;
		notifyCount = 0;
		pendingResult = null;
		int retries = 0;
		int requestId = ++requestCounter;
		synchronized (lock) {
			state = SENDING_REQUEST;
			while (requestId == requestCounter && state != RESULT_READY && retries < 2) {
				if (state == WAITING_RESPONSE) {
					try {
						lock.wait(10000);
					} catch (Exception e) {}
					retries++;
				} else {
					Thread sender = new Thread(new Http(path, requestId));
					sender.start();
					try {
						lock.wait(20000);
					} catch (Exception e) {}
					finally {
						retries++;
					}
				}
			}
			if (requestId == requestCounter && state != RESULT_READY) {
				deliverImage(path, null, requestId);
			}
		}
		if (requestId != requestCounter)
			throw new InterruptedIOException();
		// Returns the delivered image, possibly null, and clears the slot for the next call; a
		// pending error text is thrown only when no image came back.
		if (pendingImage == null && errorMessage != null) {
			String msg = errorMessage;
			errorMessage = null;
			throw new IOException(msg);
		}
		img = pendingImage;
		pendingImage = null;
		return img;
	}

	/**
	 * Blocking form of the worker's image branch, run on the caller's thread with no request id or
	 * timeout; any failure yields null.
	 */
	public static Image fetchImage(String path) {
		Image img = null;
		if (!path.startsWith("http"))
			path = imageUrl + path;
		else if (path.startsWith("http://") && !plainHttp)
			path = "https://" + path.substring("http://".length());
		HttpConnection conn = null;
		InputStream in = null;
		try {
			conn = openConnection(path);
			conn.setRequestMethod("GET");
			int code = conn.getResponseCode();
			if (code == HttpConnection.HTTP_OK) {
				in = conn.openInputStream();
				int length = (int) conn.getLength();
				if (length != 0)	img = Image.createImage(in);
			}
		} catch (Exception e) {
			img = null;
		} finally {
			closeQuietly(conn, in, null);
		}
		return img;
	}

	/**
	 * Checks ImageCache for the logo URL built from id and downloads only on a miss. Whichever way
	 * the image is found, it is wrapped in a GraphicItem and cached; null comes back when no image
	 * loaded.
	 */
	public static GraphicItem loadLogo(String id, int level) throws IOException {
		String logoServerUrl =  imageUrl + "/resources/logo/150/" + id + ".png";
		Image img = ImageCache.getCached(logoServerUrl);
		if (img == null)
			img = loadImage(logoServerUrl);
		GraphicItem gim = null;
		if (img != null) {
			gim = new GraphicItem(logoServerUrl, 1,
			    img.getWidth(), img.getHeight(), 4, null);
			gim.setImage(img);
			ImageCache.cacheImage(gim);
		}
		return gim;
	}

	/**
	 * While logged in, a null form on the first delivery sets state to 0 instead of RESULT_READY,
	 * so the waiting loop sends once more; a second null delivery, or any null before login, is
	 * accepted as the result.
	 */
	public static void deliverResult(FormScreen fs, int requestId) {
		synchronized (lock) {
			if (requestId == requestCounter) {
				if (!TortenorMIDlet.loggedIn || fs != null || notifyCount > 0) {
					state = RESULT_READY;
					pendingResult = fs;
				} else {
					state = 0;
				}
				notifyCount++;
				lock.notifyAll();
			}
		}
	}

	/**
	 * Image counterpart of deliverResult: any image, null included, completes the wait.
	 */
	public static void deliverImage(String path, Image img, int requestId) {
		synchronized (lock) {
			if (requestId == requestCounter) {
				state = RESULT_READY;
				pendingImage = img;
				notifyCount++;
				lock.notifyAll();
			}
		}
	}

	/**
	 * Completes the wait with no form and the given text, which sendAndWait then throws as an
	 * IOException.
	 */
	public static void deliverError(String msg, int requestId) {
		synchronized (lock) {
			if (requestId == requestCounter) {
				state = RESULT_READY;
				pendingResult = null;
				errorMessage = msg;
				notifyCount++;
				lock.notifyAll();
			}
		}
	}

	// Opens a connection, retrying once after a short pause
	private static HttpConnection openConnection(String url) throws IOException {
		// A second IOException goes to the caller; an interrupted pause is ignored.
		HttpConnection conn = null;
		try {
			conn = (HttpConnection) Connector.open(url);
		} catch (IOException e) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {}
			conn = (HttpConnection) Connector.open(url);
		}
		return conn;
	}

	/**
	 * Builds a POST that accepts gzip. Before login it adds the descriptor's RMA-dev, RMA-demo and
	 * RMA-version values as headers when present. The request id header is left out for -1, and
	 * the cookie header for a null or empty cookie.
	 */
	public static HttpConnection openPost(String url, String cookie, boolean urgent, int requestId) throws IOException {
		HttpConnection con = openConnection(url);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "text/plain");
		con.setRequestProperty("Accept-Encoding", "gzip,deflate");
		TortenorMIDlet midlet = TortenorMIDlet.instance;
		if (!TortenorMIDlet.loggedIn) {
			String dev = midlet.getAppProperty("RMA-dev");
			if (dev != null)
				con.setRequestProperty("x-rpr-dev", dev);
			String demo = midlet.getAppProperty("RMA-demo");
			if (demo != null)
				con.setRequestProperty("x-rpr-demo", demo);
			String version = midlet.getAppProperty("RMA-version");
			if (version != null)
				con.setRequestProperty("x-rpr-ver", version);
		}
		if (requestId != -1)
			con.setRequestProperty("x-rpr-request", Integer.toString(requestId));
		if (cookie != null && cookie.length() > 0) {
			con.setRequestProperty("x-rpr-ck", cookie);
		}
		return con;
	}

	/**
	 * Posts the envelope to inUrl and parses the reply into a FormScreen. Each connection and
	 * stream is stored on caller, when given, as soon as it opens so cancel can close it. Failures
	 * leave as IOException: texts starting with '*' pass through, anything else becomes a user
	 * message chosen by login state.
	 */
	public static FormScreen performRequest(Http caller, Envelope req, int requestId) throws IOException {
		HttpConnection conn = openPost(inUrl, sessionCookie, req.urgent, requestId);
		if (caller != null)
			caller.connection = conn;
		DataOutputStream out = null;
		DataInputStream in = null;
		FormScreen result = null;
		String cookie = null;
		try {
			try {
				out = conn.openDataOutputStream();
				if (caller != null)
					caller.outStream = out;
				req.write(out);
				in = openResponse(conn);
			} catch (Exception e) {
				// Before login, fall back once to plain HTTP where the descriptor allows it
				if (!plainHttp && !TortenorMIDlet.loggedIn && !(caller != null && caller.aborted)
						&& "true".equals(TortenorMIDlet.instance.getAppProperty("RMA-http-fallback"))) {
					// configure changes the shared URLs, so after a fallback every later request
					// and image load also uses plain HTTP.
					closeQuietly(conn, null, out);
					configure("http://");
					conn = openPost(inUrl, sessionCookie, req.urgent, requestId);
					if (caller != null)
						caller.connection = conn;
					out = conn.openDataOutputStream();
					if (caller != null)
						caller.outStream = out;
					req.write(out);
					in = openResponse(conn);
				} else {
					throw e;
				}
			}
			if (caller != null)
				caller.inStream = in;
			// A session id sent by the server is kept as a cookie, e.g. "abc" becomes
			// "JSESSIONID=abc;", and sent by later calls from performRequest.
			cookie = conn.getHeaderField("set-x-rpr-ck");
			if (cookie != null)
				sessionCookie = "JSESSIONID=" + cookie + ';';
			result = FormScreen.read(in, false);
		} catch (Exception e) {
			// Errors from openResponse carry the '*' prefix and so reach the user unchanged.
			if (isErrorMessage(e.getMessage())) {
				throw (IOException) e;
			} else if (TortenorMIDlet.loggedIn) {
				throw new IOException("*Could not connect to the Brightcast service.");
			} else {
				throw new IOException("*Nearly there! To connect to Brightcast you need an internet connection on your phone. This may be different from your WAP connection.");
			}
		} finally {
			closeQuietly(conn, in, out);
		}
		return result;
	}

	// Messages meant for the user start with '*'
	public static boolean isErrorMessage(String msg) {
		return msg != null && msg.length() > 0 && msg.charAt(0) == '*';
	}

	/**
	 * Starts the worker and waits on lock; wait releases the monitor so the deliver methods can
	 * enter.
	 */
	private static FormScreen sendAndWait(Envelope request) throws IOException {
		FormScreen fs = null;
		notifyCount = 0;
		pendingResult = null;
		int retries = 0;
		int requestId = ++requestCounter;
		synchronized (lock) {
			state = SENDING_REQUEST;
			// At most two rounds. Round one starts a worker and waits up to 25 s. If a response
			// arrived by then (WAITING_RESPONSE), round two only waits 10 s more; otherwise it
			// starts a second worker with the same id and waits another 25 s. A changed counter or
			// RESULT_READY ends the loop early.
			while (requestId == requestCounter && state != RESULT_READY && retries < 2) {
				if (state == WAITING_RESPONSE) {
					try {
						lock.wait(10000);
					} catch (Exception e) {}
					retries++;
				} else {
					Thread sender = new Thread(new Http(request, requestId));
					sender.start();
					try {
						lock.wait(25000);
					} catch (Exception e) {}
					finally {
						retries++;
					}
				}
			}
			// Still unanswered after both rounds: a timeout error is recorded, re-entering the
			// monitor this thread already holds.
			if (requestId == requestCounter && state != RESULT_READY) {
				deliverError("*Request timed out.", requestId);
			}
		}
		// When this request was superseded no error is thrown and pendingResult is returned as it
		// stands.
		if (requestId == requestCounter && pendingResult == null && errorMessage != null) {
			String msg = errorMessage;
			errorMessage = null;
			throw new IOException(msg);
		}
		fs = pendingResult;
		return fs;
	}

	/**
	 * Turns the response into a readable stream or a '*' error: a non-200 status gives e.g. "*404
	 * Could not connect..." and an explicit zero content-length gives "*No response was
	 * received."; a missing or unparsable length counts as -1 and is allowed. Gzip bodies are
	 * unwrapped.
	 */
	public static DataInputStream openResponse(HttpConnection conn) throws IOException {
		int code = 0;
		try {
			code = conn.getResponseCode();
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
		if (code != HttpConnection.HTTP_OK) {
			throw new IOException("*" + Integer.toString(code) + ' ' +
				"Could not connect to the Brightcast service.");
		}
		int len = -1;
		try {
			len = conn.getHeaderFieldInt("content-length", -1);
		} catch (NumberFormatException ne) {
			len = -1;
		}
		if (len == 0) {
			throw new IOException("*No response was received.");
		}
		DataInputStream in = null;
		if ("gzip".equals(conn.getHeaderField("content-encoding"))) {
			in = new DataInputStream(new GZIPInputStream(conn.openDataInputStream()));
		} else {
			in = conn.openDataInputStream();
		}
		// Tells the waiting loop the server has answered, so it extends the wait instead of
		// sending again.
		state = WAITING_RESPONSE;
		return in;
	}

	/**
	 * Closes each non-null argument and swallows any exception from closing.
	 */
	public static void closeQuietly(HttpConnection conn, InputStream in, OutputStream out) {
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {}
			conn = null;
		}
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) {}
			in = null;
		}
		if (out != null) {
			try {
				out.close();
			} catch (Exception e) {}
			out = null;
		}
	}

}
