package com.syrerio.xtela.core.util;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * URL stream handler factory installed once per JVM. It adds no handler of its own: returning
 * null leaves every protocol, http and https among them, to the JDK's own handlers.
 */
public class CrossSiteURLStreamHandlerFactory implements URLStreamHandlerFactory {

	/**
	 * Every protocol, including unknown ones, falls back to the JDK's handler lookup.
	 */
	public URLStreamHandler createURLStreamHandler(String protocol) {
		return null;
	}
}
