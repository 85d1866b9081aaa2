package com.syrerio.xtela.availability.util;

/**
 * Work that Monitor runs on a thread of its own and bounds in time.
 */
public interface Monitorable {

	/**
	 * The monitored work.
	 */
	void run();

	/**
	 * Called when the work outlives its time limit, with the thread that still runs it.
	 */
	void cleanup(Thread thread);
}
