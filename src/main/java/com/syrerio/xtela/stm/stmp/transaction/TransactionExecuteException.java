/*
 * Checked exception whose getMessage returns the constructor text from its own field.
 */
package com.syrerio.xtela.stm.stmp.transaction;

public class TransactionExecuteException extends Exception {
	
	private String message;
	
	public TransactionExecuteException(String s) {
		super();
		
		message = s;
	}
	
	public String getMessage() {
		return message;
	}

}
