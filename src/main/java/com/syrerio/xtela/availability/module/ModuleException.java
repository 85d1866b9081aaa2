package com.syrerio.xtela.availability.module;

/**
 * Thrown when a module can not be acquired, configured or run.
 */
public class ModuleException extends Exception {

	/**
	 * The message holds the cause as text; no cause object is attached.
	 */
	public ModuleException(String message) {
		super(message);
	}
}
