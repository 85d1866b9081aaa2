package com.syrerio.xtela.availability.util;

/**
 * Thrown when monitored work does not finish within its time limit.
 */
public class ThreadTimeoutException extends MonitorException {

	/**
	 * Callers can catch this before MonitorException to treat timeouts apart from failures.
	 */
	public ThreadTimeoutException(String message) {
		super(message);
	}
}
