// Replacement for the JSON library's parser: Android's org.json parses, and the result is
// turned into c (object), a_2 (array), null, String, Boolean or Number.
package org.b.a;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class d {

	/** Parses JSON text; malformed text throws IllegalArgumentException. */
	public static Object a(String text) {
		try {
			return convert(new JSONTokener(text).nextValue());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Object convert(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject json = (JSONObject) value;
			c object = new c();
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				object.put(key, convert(json.get(key)));
			}
			return object;
		}
		if (value instanceof JSONArray) {
			JSONArray json = (JSONArray) value;
			a_2 array = new a_2();
			for (int i = 0; i < json.length(); i++) {
				array.add(convert(json.get(i)));
			}
			return array;
		}
		return value == JSONObject.NULL ? null : value;
	}
}
