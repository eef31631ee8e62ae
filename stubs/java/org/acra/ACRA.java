// Stand-in for the crash reporter's entry point: init has nothing to set up here; reports go
// through the one ErrorReporter.
package org.acra;

import android.app.Application;

public class ACRA {

	private static final ErrorReporter errorReporter = new ErrorReporter();

	public static void init(Application application) {
	}

	public static ErrorReporter getErrorReporter() {
		return errorReporter;
	}
}
