package com.syrerio.xtela.stm.stmp.controller;

/**
 * Thrown when a task does not function properly.
 */
public class TaskExecuteException extends Exception {

	/**
	 * The error message describes the reason for the exception.
	 */
	private String message;

	/**
	 * Constructor
	 * @param m        String
	 */
	public TaskExecuteException(String m) {
		// The message is held in its own field instead of being passed to super, so only this
		// override returns it.
		message = m;
	}

	/**
	 * Returns the string that describes the exception.
	 * @return String
	 */
	public String getMessage() {
		return message;
	}
}
