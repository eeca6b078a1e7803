// MATLAB stand-in: the MATLAB thread.
package stubs.matlab;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for MATLAB: MATLAB's one thread. MATLAB's scripts (here the driver) run on it, and
 * work that Java hands to MATLAB runs on it when the script before it is done, that is when
 * MATLAB is idle.
 */
public final class MatlabThread {

	private static volatile Thread thread;

	private static final ExecutorService matlab = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			thread = new Thread(r, "MATLAB");
			thread.setDaemon(true);
			return thread;
		}
	});

	private MatlabThread() {
	}

	/**
	 * @return true when called on the MATLAB thread
	 */
	public static boolean isCurrent() {
		return Thread.currentThread() == thread;
	}

	/**
	 * Runs a script on the MATLAB thread and waits for its end, as MATLAB's command line does.
	 *
	 * @param script the script
	 * @return what the script returns
	 * @throws Exception what the script throws
	 */
	public static <T> T run(Callable<T> script) throws Exception {
		try {
			return matlab.submit(script).get();
		} catch (ExecutionException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	/**
	 * Queues work for the MATLAB thread; it runs once the current script is done.
	 *
	 * @param work the work
	 */
	public static void whenIdle(Runnable work) {
		matlab.execute(work);
	}
}
