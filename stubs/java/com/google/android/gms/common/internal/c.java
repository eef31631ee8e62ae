// Stand-in for Play services' internal precondition checks.
package com.google.android.gms.common.internal;

public final class c {

	/** Checks that the reference is not null. */
	public static <T> T a(T reference) {
		if (reference == null) {
			throw new NullPointerException();
		}
		return reference;
	}

	/** Checks that the condition holds. */
	public static void b(boolean condition) {
		if (!condition) {
			throw new IllegalArgumentException();
		}
	}
}
