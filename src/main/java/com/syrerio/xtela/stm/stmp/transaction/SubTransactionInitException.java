/*
 * Checked exception whose getMessage returns the text passed in, kept in its own field.
 */
package com.syrerio.xtela.stm.stmp.transaction;

public class SubTransactionInitException extends Exception {
	
	private String message;
	
	public SubTransactionInitException(String s) {
		super();
		
		message = s;
	}
	
	public String getMessage() {
		return message;
	}	
}
