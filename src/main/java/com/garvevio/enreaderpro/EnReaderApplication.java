/*
 * Holds process-wide state that activities reach by casting getApplication(): one BookReader made
 * with the application, a history store built on first request, the preferences wrapper made in
 * onCreate, and an id set and account-updated flag passed between screens. onCreate starts crash
 * reporting first, so reports cover the rest of start-up.
 */
package com.garvevio.enreaderpro;

import android.app.Application;
import android.view.ViewConfiguration;

import com.garvevio.enreaderfree.R;
import com.garvevio.enreaderpro.history.BookHistoryStore;
import com.garvevio.enreaderpro.pagination.BookReader;

import java.lang.reflect.Field;
import java.util.Set;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;

@org.acra.annotation.ReportsCrashes(formUri = "http://appsite.example/crashLogServer.php", mode=ReportingInteractionMode.SILENT, resToastText=R.string.toast_crash_report_sent)
public class EnReaderApplication extends Application {
	private final BookReader bookReader = new BookReader();
	private BookHistoryStore history = null;
	private Set<Long> quizletExportIds;
	private boolean accountUpdated = false; 
	private AppPreferences prefs;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		ACRA.init(this);
		
		try {
		    ViewConfiguration config = ViewConfiguration.get(this);
		    // Setting this private platform field to false makes the framework treat the device as
		    // having no hardware menu key; any failure, such as a missing field, is ignored and
		    // leaves the default.
		    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		    if(menuKeyField != null) {
		        menuKeyField.setAccessible(true);
		        menuKeyField.setBoolean(config, false);
		    }
		} catch (Exception e) {
		    // ignore
		}
        
        prefs = new AppPreferences(getApplicationContext());

	}

	public BookReader getBookReader() {
		return bookReader;
	}

	public BookHistoryStore getHistory() {
		if (history == null)
			history = new BookHistoryStore(getApplicationContext());
		
		return history;
	}

	public Set<Long> getQuizletExportIds() {
		return quizletExportIds;
	}

	public void setQuizletExportIds(Set<Long> quizletExportIds) {
		this.quizletExportIds = quizletExportIds;
	}

	public boolean isAccountUpdated() {
		return accountUpdated;
	}

	public void setAccountUpdated(boolean accountUpdated) {
		this.accountUpdated = accountUpdated;
	}
	
	public AppPreferences getPrefs() {
		return prefs;
	}
	
}
