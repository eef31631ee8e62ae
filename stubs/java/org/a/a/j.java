// Replacement for the HTTP library's name/value pair.
package org.a.a;

public interface j {

	/** The name. */
	String a();

	/** The value. */
	String b();
}
