// Replacement for the HTTP library's plain name/value pair.
package org.a.a.b;

import org.a.a.j;

public class f implements j {

	private final String name;
	private final String value;

	public f(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String a() {
		return name;
	}

	@Override
	public String b() {
		return value;
	}
}
