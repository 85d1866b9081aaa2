/*
 * Forwards each received module event to the shared DynamicLogger: debug events are logged by
 * their message, exception events by their detail message and exception, and any other event as a
 * fixed note.
 */
package com.syrerio.xtela.stm.stmp.dynamic;

import com.syrerio.xtela.availability.module.event.DebugMessageEvent;
import com.syrerio.xtela.availability.module.event.ExceptionEvent;
import com.syrerio.xtela.availability.module.event.ModuleEvent;
import com.syrerio.xtela.availability.module.event.ModuleEventListener;

public class LoggingListener implements ModuleEventListener {
    
    private DynamicLogger dynamicLogger;
    
    public LoggingListener(DynamicLogger dynamicLogger) {
        this.dynamicLogger = dynamicLogger;
    }

    public void receiveModuleEvent( ModuleEvent event ) {
    
    	// Each matching branch returns at once, so an event produces exactly one log call.
    	if ( event instanceof DebugMessageEvent){
            String debugMessage = ((DebugMessageEvent)event).getDebugMessage();
            dynamicLogger.log(debugMessage);
            return;
    	}
    
    	if ( event instanceof ExceptionEvent){
        	String detailMessage = ((ExceptionEvent)event).getDetailMessage();
        	Exception ex = ((ExceptionEvent)event).getException();
			dynamicLogger.logException(detailMessage,ex);
            return;
    	}
    
		// Events of any other type still leave one line in the log.
		dynamicLogger.log("Uninterested in event.");
	}

}
