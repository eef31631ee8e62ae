/*
 * Persists a JSONArray as text in a named private SharedPreferences file under the key "json" plus
 * jsonName, and commit writes it synchronously. Loading a key that is absent returns a new empty
 * array, while malformed stored text throws JSONException.
 */
package com.garvevio.enreaderpro;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonPrefs {
	
	public static void saveJsonArray(final Context context, final String filename, final String jsonName, final JSONArray a) {
		
		final SharedPreferences.Editor editor = context.getSharedPreferences(filename, Context.MODE_PRIVATE).edit();
		editor.putString("json" + jsonName, a.toString());
		editor.commit();
	}
	
	public static JSONArray loadJsonArray(final Context context, final String filename, final String jsonName) throws JSONException {
		final SharedPreferences prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
		
		final String jsonKey = "json" + jsonName;
		return prefs.contains(jsonKey) ? new JSONArray(prefs.getString(jsonKey, "")) : new JSONArray();
	}
}
