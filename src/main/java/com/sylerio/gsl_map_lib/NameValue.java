/*
 * Pairs a name fixed at construction with a value that setValue can replace; neither is checked
 * for null.
 */
package com.sylerio.gsl_map_lib;

/**
 * One named value of a NameValueList.
 */
public class NameValue {

	protected String name;
	protected Object value;

	public NameValue(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
