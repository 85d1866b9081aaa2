package com.syrerio.xtela.stm.stmp.transaction;

/**
 * Thrown when a subtransaction execeptions occur at runtime.
 */
public class SubTransactionExecuteException extends Exception
{
	/**
	 * Held in a separate field rather than passed to the superclass, so getMessage returns this
	 * value and nothing else.
	 */
	private String message;
	/**
	 * Constructor
	 * @param message the message describing this exception
	 */
	public SubTransactionExecuteException(String message)
	{
		this.message = message;
	}
	/**
	 * Returns the message describing this SubTransactionExecuteException
	 * @return the message describing this SubTransactionExecuteException
	 */
	public String getMessage()
	{
		return message;
	}
}
