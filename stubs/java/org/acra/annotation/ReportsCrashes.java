// Stand-in for the crash reporter's configuration annotation: formUri is the report address,
// mode the interaction mode, resToastText the text shown after a report.
package org.acra.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.acra.ReportingInteractionMode;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ReportsCrashes {

	String formUri();

	ReportingInteractionMode mode();

	int resToastText();
}
