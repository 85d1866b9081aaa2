package com.syrerio.xtela.availability.util;

/**
 * Thrown when monitored work fails or the monitoring itself is interrupted.
 */
public class MonitorException extends Exception {

	/**
	 * ThreadTimeoutException extends this class, so catching it also catches timeouts.
	 */
	public MonitorException(String message) {
		super(message);
	}
}
