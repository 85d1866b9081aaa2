package com.syrerio.xtela.availability.module.event;

/**
 * Receives the events of the modules it is subscribed to.
 */
public interface ModuleEventListener {

	/**
	 * Called on the thread of the module that sent the event.
	 */
	void receiveModuleEvent(ModuleEvent event);
}
