package com.syrerio.xtela.availability.util;

/**
 * Runs a Monitorable on a daemon thread and waits for it at most the given time.
 */
public class Monitor {

	private Monitor() {
	}

	/**
	 * @param work       the work to run
	 * @param timeout    the time limit in milliseconds
	 * @throws IllegalArgumentException when there is no work or the limit is not positive
	 * @throws ThreadTimeoutException when the work is still running at the limit; its cleanup has
	 *         been called with the thread
	 * @throws MonitorException when the work throws, or the wait is interrupted
	 */
	public static void monitor(final Monitorable work, long timeout) throws MonitorException {
		if (work == null || timeout <= 0) {
			throw new IllegalArgumentException("Monitor needs work and a positive timeout; timeout => " + timeout);
		}

		// The one-element array carries a Throwable out of the anonymous thread. join orders the
		// write before the read below.
		final Throwable[] failure = new Throwable[1];
		Thread thread = new Thread("Monitor") {
			public void run() {
				try {
					work.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		};
		// A daemon thread, so work that never ends does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();

		try {
			thread.join(timeout);
		} catch (InterruptedException e) {
			throw new MonitorException("Interrupted while waiting for monitored work");
		}

		// The timeout is checked first, so work that fails after the limit is reported only as a
		// timeout.
		if (thread.isAlive()) {
			// cleanup runs on the calling thread, not on the work thread.
			work.cleanup(thread);
			throw new ThreadTimeoutException("Monitored work did not complete within " + timeout + " milliseconds");
		}
		if (failure[0] != null) {
			throw new MonitorException("Monitored work failed => " + failure[0]);
		}
	}
}
