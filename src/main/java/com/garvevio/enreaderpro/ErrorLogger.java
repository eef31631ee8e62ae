/*
 * Sends a Throwable to ACRA's error reporter tagged with an ExceptionLabel custom value, then
 * prints its stack trace.
 */
package com.garvevio.enreaderpro;

import org.acra.ACRA;
import org.acra.ErrorReporter;

public class ErrorLogger {

	public static void logError(final String labelId, final Throwable exception) {

		final ErrorReporter errorReporter = ACRA.getErrorReporter();

		errorReporter.putCustomData("ExceptionLabel", labelId);

		errorReporter.handleException(exception);
		
		exception.printStackTrace();
	}
}
