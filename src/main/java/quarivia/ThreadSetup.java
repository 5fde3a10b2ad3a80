package quarivia;

/**
 * Per-thread setup of the audio threads.
 */
public class ThreadSetup {
	/**
	 * Raises the calling thread's priority, so audio is not starved by other work.
	 */
	public static void prepare() {
		try {
			// A refused priority change is ignored and the thread keeps running.
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		} catch (Throwable e) {
		}
	}
}
