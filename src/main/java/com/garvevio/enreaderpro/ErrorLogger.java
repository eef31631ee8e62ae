package com.garvevio.enreaderpro;

import org.acra.ACRA;
import org.acra.ErrorReporter;

public class ErrorLogger {

	public static void logError(final String labelId, final Throwable exception) {

		// The label is handed to the reporter before the exception, and the stack trace is also
		// printed locally.
		final ErrorReporter errorReporter = ACRA.getErrorReporter();

		errorReporter.a("ExceptionLabel", labelId);

		errorReporter.a(exception);
		
		exception.printStackTrace();
	}
}
