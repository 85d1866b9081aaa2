package com.syrerio.xtela.availability.module.event;

import java.util.EventObject;

/**
 * An event sent by a module to its listeners.
 */
public class ModuleEvent extends EventObject {

	/**
	 * EventObject throws IllegalArgumentException for a null source.
	 */
	public ModuleEvent(Object module) {
		super(module);
	}
}
