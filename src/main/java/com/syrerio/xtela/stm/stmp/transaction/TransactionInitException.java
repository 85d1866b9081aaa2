package com.syrerio.xtela.stm.stmp.transaction;

/**
 * Thrown when a transaction fails to initialize. The status code tells the task how to react:
 * 1 is a fatal initialization error; other codes (2: the task was called to stop while the
 * transaction definition was processed) let the task release what it allocated and go on.
 */
public class TransactionInitException extends Exception {
	
	private String message;
	
	private int statusCode;
	
	/**
	 * A message-only failure always carries status 1, which is fatal.
	 */
	public TransactionInitException(String s) {
		super();
		
		message = s;
		statusCode = 1;
	}
	
	/**
	 * Any code is accepted as given; the message only records the number.
	 */
	public TransactionInitException(int statusCode) {
		super();
		
		message = "Transaction initialization ended with status code " + statusCode;
		this.statusCode = statusCode;
	}
	
	/**
	 * Throwable's toString and getLocalizedMessage call this, so they show this message too.
	 */
	public String getMessage() {
		return message;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
}
