package com.syrerio.xtela.stm.stmp.controller;

/**
 * Thrown when a task does not initialize properly.
 */
public class TaskInitException extends Exception {

	/**
	 * The error message describes the reason for the exception.
	 */
	private String message;

	public TaskInitException(String m) {
		// The message is kept in this class; only getMessage() below returns it.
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
