// Stand-in for the crash reporter's configuration annotation: k is the report address,
// q the interaction mode, D the text shown after a report.
package org.acra.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.acra.ReportingInteractionMode;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface a_2 {

	String k();

	ReportingInteractionMode q();

	int D();
}
