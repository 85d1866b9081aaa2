package com.syrerio.xtela.core.util;

/**
 * String comparison where null stands for "not defined": two nulls are equal.
 */
public class StringCompare {

	private StringCompare() {
	}

	public static boolean equals(String a, String b) {
		// Comparison is case-sensitive; null and the empty string are not equal.
		return (a == null) ? (b == null) : a.equals(b);
	}
}
