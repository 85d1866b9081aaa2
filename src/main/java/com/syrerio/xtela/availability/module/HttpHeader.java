/*
 * Name and value pair whose value can be changed; equals and hashCode compare both fields and
 * treat two nulls as equal, and clone gives a separate header, so setting the copy's value leaves
 * the original as it was.
 */
package com.syrerio.xtela.availability.module;

/**
 * One HTTP header: a name and a value, either of which may be null.
 */
public class HttpHeader implements Cloneable {

	private String name;
	private String value;

	public HttpHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Object clone() {
		return new HttpHeader(name, value);
	}

	public boolean equals(Object o) {
		if (!(o instanceof HttpHeader)) {
			return false;
		}
		HttpHeader other = (HttpHeader) o;
		return (name == null ? other.name == null : name.equals(other.name))
				&& (value == null ? other.value == null : value.equals(other.value));
	}

	public int hashCode() {
		// The name is weighted by 17. For example, name "a" (hash 97) with a null value hashes to
		// 17 * 97 = 1649.
		return (name == null ? 0 : 17 * name.hashCode()) + (value == null ? 0 : value.hashCode());
	}

	public String toString() {
		return name + ": " + value;
	}
}
