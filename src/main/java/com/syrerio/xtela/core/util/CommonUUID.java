package com.syrerio.xtela.core.util;

import java.util.UUID;

/**
 * Creates the unique IDs of records. The ID holds no spaces: it is the first field of a record.
 */
public class CommonUUID {

	private CommonUUID() {
	}

	public static String newUUID() {
		// 36 characters of hex digits and hyphens, never a space.
		return UUID.randomUUID().toString();
	}
}
