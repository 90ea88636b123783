package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * An async loader for downloading and caching images on a background thread
 * 
 */
public final class ImageCache implements Runnable {

	/** The image shown when an image fails to download */
	public static final Image crossImage = TortenorMIDlet.loadImage("/cross.png");
	
	/** The shared instance */
	public static ImageCache instance;
	
	/** True if currently downloading an image; false otherwise */
	public static boolean busy = false;
	
	/** The maximum number of cached images */
	private static final int MAX_CACHED = 15;
	
	/** The queue of pending links */
	private static Vector pending = new Vector();
	
	/** The cache of downloaded images */
	private static Vector cache = new Vector(MAX_CACHED);
	
	/** The midlet */
	private static TortenorMIDlet midlet;
	
	/**
	 * Creates a new image cache loader
	 * 
	 */
	public ImageCache() {
		// wake() locks on this instance, so one must be created before wake is called.
		midlet = TortenorMIDlet.instance;
		instance = this;
	}

	/**
	 * Adds a link to the queue of images to load
	 * 
	 * @param info the image link
	 */
	public static void enqueue(GraphicItem info) {
		pending.addElement(info);
	}

	/**
	 * Wakes the download thread
	 */
	public static void wake() {
		// No signal is sent while busy; the download loop keeps going until the queue is empty, so
		// it picks up new links anyway.
		if(!busy) synchronized (instance) {
			instance.notifyAll();
		}
	}
	
	/**
	 * Clears the queue of pending images to load
	 */
	public static void clearPending() {
		pending.removeAllElements();
	}

	/**
	 * Returns the specified cache image
	 * 
	 * @param name the image file name
	 * @return the corresponding image; or null if not yet cached
	 */
	public static Image getCached(String name) {
		GraphicItem info = null;
		
		// A hit is moved to the end of the list, so the end holds the most recently used image and
		// index 0 the least recent, which cacheImage evicts first.
		for(int j = 0, count = cache.size(); j < count && info == null; j++) {
			GraphicItem i = (GraphicItem)cache.elementAt(j);
			if(name.equals(i.name)) {
				info = i;
				
				// The cached image becomes the most recently used
				cache.removeElementAt(j);
			}
		}

		if(info != null) {
			cache.addElement(info);
			return info.getImage();
		}
		return null;
	}

	/**
	 * Caches a downloaded image
	 * 
	 * @param info the downloaded image
	 */
	public static void cacheImage(GraphicItem info) {
		// Remove the appropriate number of images from the cache; typically just one
		while(cache.size() >= MAX_CACHED) cache.removeElementAt(0);

		// A copy made with reset = true is cached, not the item itself.
		cache.addElement(info.copy(true,false));
	}
	
	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		while(TortenorMIDlet.running) {
			try {
				synchronized(this) {
					GraphicItem info = null;
					while(pending.size() == 0 && TortenorMIDlet.running) this.wait();

					Image img = null;
					int count = 0;
					
					// Serves pending images from the cache first; done backwards so removal keeps indices valid
					if(cache.size() > 0) for(int j = pending.size() - 1; j >= 0; j--) {
						synchronized(pending) {
							if(j >= pending.size()) continue;
							info = (GraphicItem)pending.elementAt(j);
						}
						img = getCached(info.name);
						
						if(img != null) {
							// Store the image and notify Canvas
							info.setImage(img);
							count++;

							pending.removeElement(info);
							info.page.layout(false);
							MainCanvas.refreshScreen();
						}
					}
					
					// Marks the loader as busy while images are downloading
					busy = true;
					
					while(pending.size() > 0) {
						// Taken under the queue's lock, as the worker may clear the queue meanwhile
						synchronized(pending) {
							if(pending.size() == 0) break;
							info = (GraphicItem)pending.elementAt(0);
							pending.removeElementAt(0);
						}
						
						String name = info.name;
						img = getCached(name);
						
						if(img == null) {
							try {
								// Fetch from the link
								img = Http.fetchImage(name);
							}
							catch(Throwable t) {}
						}
						
						if(img != null) {
							info.setImage(img);

							// Cache enough images
							if(count++ < MAX_CACHED) cacheImage(info);
						}
						else info.setImage(crossImage);
						
						// The advert refreshes the ads instead of laying out its page.
						if(info.equals(Conversation.advert)) ChatController.updateAds();
						else {
							info.page.layout(false);
							MainCanvas.refreshScreen();
						}
					}
					
					busy = false;
				}
			}
			catch(InterruptedException e) {}
		}
	}
}
