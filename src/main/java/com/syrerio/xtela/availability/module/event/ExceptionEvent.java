package com.syrerio.xtela.availability.module.event;

/**
 * An exception a module met, with a message saying where.
 */
public class ExceptionEvent extends ModuleEvent {

	private String detailMessage;
	private Exception exception;

	/**
	 * The exception is kept as given and may be any Exception type.
	 */
	public ExceptionEvent(Object module, String detailMessage, Exception exception) {
		super(module);
		this.detailMessage = detailMessage;
		this.exception = exception;
	}

	public String getDetailMessage() {
		return detailMessage;
	}

	public Exception getException() {
		return exception;
	}
}
