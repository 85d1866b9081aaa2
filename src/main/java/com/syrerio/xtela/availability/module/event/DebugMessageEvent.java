/*
 * Event carrying one debug text; the module passed in becomes the event's source.
 */
package com.syrerio.xtela.availability.module.event;

/**
 * A debug message from a module.
 */
public class DebugMessageEvent extends ModuleEvent {

	private String debugMessage;

	public DebugMessageEvent(Object module, String debugMessage) {
		super(module);
		this.debugMessage = debugMessage;
	}

	public String getDebugMessage() {
		return debugMessage;
	}
}
