// Stand-in for the crash reporter: keeps custom data and writes each report, with all kept
// custom data, to the log (tag "ACRA").
package org.acra;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class ErrorReporter {

	private final Map<String, String> customData = new LinkedHashMap<>();

	/** Keeps a custom value, sent with every later report. */
	public synchronized void putCustomData(String key, String value) {
		customData.put(key, value);
	}

	/** Reports the throwable (may be null) with the custom data. */
	public synchronized void handleException(Throwable throwable) {
		Log.e("ACRA", "Report, custom data " + customData, throwable);
	}
}
