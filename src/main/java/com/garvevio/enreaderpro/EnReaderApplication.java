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
	private final BookReader dataStore = new BookReader();
	private BookHistoryStore bookLoader = null;
	private Set<Long> pageSet;
	private boolean pendingFlag = false; 
	private AppPreferences prefs;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Initialised first so that later failures in onCreate are reported too.
		ACRA.init(this);
		
		// Forcing this private flag to false makes the overflow menu show even on devices with a
		// hardware menu key; any reflection failure is ignored.
		try {
		    ViewConfiguration config = ViewConfiguration.get(this);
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

	public BookReader getDataStore() {
		return dataStore;
	}

	/**
	 * Created on first call with the application context, then reused.
	 */
	public BookHistoryStore getBookLoader() {
		if (bookLoader == null)
			bookLoader = new BookHistoryStore(getApplicationContext());
		
		return bookLoader;
	}

	public Set<Long> getPageSet() {
		return pageSet;
	}

	public void setPageSet(Set<Long> pageSet) {
		this.pageSet = pageSet;
	}

	public boolean isPendingFlag() {
		return pendingFlag;
	}

	public void setPendingFlag(boolean pendingFlag) {
		this.pendingFlag = pendingFlag;
	}
	
	public AppPreferences getPrefs() {
		return prefs;
	}
	
}
