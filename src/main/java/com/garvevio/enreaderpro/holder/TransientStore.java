/*
 * Holds objects in one static map for the whole process; every access locks on the class, so
 * threads calling get and remove never touch the map at the same time.
 */
package com.garvevio.enreaderpro.holder;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide values kept under a key while the app runs.
 */
public class TransientStore {
	private static final Map<String, Object> values = new HashMap<String, Object>();

	public static synchronized Object get(String key) {
		// A key that was never stored or has been removed gives null.
		return values.get(key);
	}

	public static synchronized void remove(String key) {
		values.remove(key);
	}
}
