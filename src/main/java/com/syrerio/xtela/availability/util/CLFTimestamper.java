package com.syrerio.xtela.availability.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes timestamps in the Common Log Format, e.g. 12/Dec/2026:07:53:16 +0000.
 */
public class CLFTimestamper {

	public void appendCurrentTimestamp(StringBuffer buffer) {
		// A new format for each call keeps shared SimpleDateFormat state out, since instances are
		// not thread-safe. Locale.ENGLISH keeps month names such as "Dec" independent of the
		// default locale. The zone is the JVM default.
		buffer.append(new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.ENGLISH).format(new Date()));
	}
}
