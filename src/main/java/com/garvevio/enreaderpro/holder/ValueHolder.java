/*
 * Holds an untyped value paired with a text, exposed only through getters.
 */
package com.garvevio.enreaderpro.holder;

public class ValueHolder {
	private Object value;
	private String text;

	public String getText() {
		return text;
	}

	public Object getValue() {
		return value;
	}

}
