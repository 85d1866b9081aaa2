package com.syrerio.xtela.core.util;

import java.util.Base64;

/**
 * Decodes the Base64 text of an HTTP Basic Authorization header.
 */
public class BASE64Decoder {

	public byte[] decodeBuffer(String encoded) {
		// trim removes only leading and trailing whitespace. The basic decoder throws
		// IllegalArgumentException for any other character outside the Base64 alphabet, line
		// breaks included.
		return Base64.getDecoder().decode(encoded.trim());
	}
}
