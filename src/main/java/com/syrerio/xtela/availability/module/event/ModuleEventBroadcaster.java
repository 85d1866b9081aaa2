package com.syrerio.xtela.availability.module.event;

import com.syrerio.xtela.availability.module.ModuleConfiguration;

import java.util.Vector;

/**
 * Base of the modules that send events: debug messages when their "debug" property is "true",
 * exceptions when their "exception" property is "true".
 */
public abstract class ModuleEventBroadcaster {

	private Vector listeners = new Vector();
	/**
	 * Both flags stay false until setEventInterest runs, so events sent before configuration are
	 * dropped.
	 */
	private boolean debug;
	private boolean exception;

	/**
	 * @return false if the listener is null or already subscribed
	 */
	public synchronized boolean subscribeListener(ModuleEventListener listener) {
		// Duplicates are detected with equals, so a listener subscribed twice still gets each
		// event once.
		if (listener == null || listeners.contains(listener)) {
			return false;
		}
		listeners.addElement(listener);
		return true;
	}

	protected void setEventInterest(ModuleConfiguration configuration) {
		// Only "true", in any case, turns a flag on; an absent property turns it off.
		debug = "true".equalsIgnoreCase(configuration.getProperty("debug"));
		exception = "true".equalsIgnoreCase(configuration.getProperty("exception"));
	}

	protected void sendDebugMessage(String message) {
		if (debug) {
			broadcast(new DebugMessageEvent(this, message));
		}
	}

	protected void sendException(String detailMessage, Exception e) {
		if (exception) {
			broadcast(new ExceptionEvent(this, detailMessage, e));
		}
	}

	/**
	 * Listeners run on the sending thread while this broadcaster's lock is held, in the order they
	 * subscribed.
	 */
	protected synchronized void broadcast(ModuleEvent event) {
		for (int i = 0; i < listeners.size(); i++) {
			((ModuleEventListener) listeners.elementAt(i)).receiveModuleEvent(event);
		}
	}
}
