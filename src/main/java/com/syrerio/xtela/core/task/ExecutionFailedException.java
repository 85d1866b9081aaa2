package com.syrerio.xtela.core.task;

/**
 * Thrown when a task fails to execute.
 */
public class ExecutionFailedException extends Exception {

	/**
	 * The message is kept here rather than passed to super; getMessage returns it.
	 */
	private String message;

	public ExecutionFailedException(String m) {
		message = m;
	}

	public String getMessage() {
		return message;
	}
}
