package unnamed;

/**
 * A task which runs once
 * 
 */
public class OnceTask implements Runnable {
	
	/** The wrapped task; cleared after the first run */
	private Http task;
	
	/**
	 * Creates a new once task
	 * 
	 * @param task the wrapped task
	 */
	public OnceTask(Http task) {
		this.task = task;
	}
	
	/**
	 * Cancels the wrapped task once
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		if(this.task != null) {
			this.task.cancel();
			// Clearing the task makes every later run do nothing, so cancel is called at most
			// once.
			this.task = null;
		}
	}
}
