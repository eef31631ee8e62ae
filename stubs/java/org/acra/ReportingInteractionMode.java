// Stand-in for the crash reporter's interaction modes.
package org.acra;

public enum ReportingInteractionMode {
	SILENT
}
