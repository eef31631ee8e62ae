/*
 * Shared base for the app's activities. onCreate resolves the store link and, on screens of 6
 * inches or more, the action bar height, which subclasses read later through getActionBarHeight.
 * The options menu routes items to open* helpers that launch other activities, using request code
 * 1 for the file picker and 7 and 9 for store pages. onCreateDialog builds managed dialogs by id
 * and keeps the dictionary progress bar in dictionaryDialog, and isDictionaryInstalled hands
 * whatever that field holds to WordStore. Other helpers cover toasts, connectivity, vibration,
 * version code, locale and view teardown.
 */
package com.garvevio.enreaderpro;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lamerman.FileDialog;
import com.garvevio.enreaderfree.R;
import com.garvevio.enreaderpro.storage.WordStore;

import java.util.Locale;

public abstract class BaseActivity extends Activity {

	/**
	 * Platform line separator, read once at class load, for subclasses that join lines of text.
	 */
	protected static final String lineSeparator = System.getProperty("line.separator");

	enum AppStore {
		GOOGLE_PLAY,  OPERA, SAMSUNG
	}
	
	/**
	 * Only GOOGLE_PLAY has a case in getStoreUrl; any other value here would make onCreate throw
	 * IllegalArgumentException.
	 */
	private static final AppStore defaultStore = AppStore.GOOGLE_PLAY;
	private String storeUrl;
	
	/**
	 * Stays 0 on small screens, or when the theme has no actionBarSize attribute.
	 */
	private int actionBarHeight = 0;

	protected ProgressDialog progressDialog = null;
	protected ProgressDialog downloadDialog = null;
	protected ProgressDialog dictionaryDialog = null;
	
	protected EnReaderActivity.BookFileLoader readerTask = null;
	protected Thread workerThread = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.storeUrl = getStoreUrl(defaultStore);
		
		if (!isSmallScreen()) {
			this.actionBarHeight = calculateActionBarHeight();
		}
	}

	private String getStoreUrl(final AppStore store) {
		
		String url = null;
		
		switch(store) {
			case GOOGLE_PLAY:
				url = "market://details?id=" + getApplicationContext().getPackageName();
		}
		
		if (url == null) {
			throw new IllegalArgumentException("URL for app store not set.");
		}
		
		return url;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Every branch returns the superclass result, so a handled item returns the same value as
		// the default case.
		switch (item.getItemId()) {
			case R.id.open_book:
			case R.id.open_book2:
				openBook();
				return super.onOptionsItemSelected(item);
	
			case R.id.bookmarks2:
			case R.id.bookmarks:
				openBookmarks();
				return super.onOptionsItemSelected(item);

			case R.id.settings:
				openSettings();
				return super.onOptionsItemSelected(item);

			case R.id.help:
			case R.id.help2:
				openHelp();
				return super.onOptionsItemSelected(item);

			case R.id.like:
				startActivity(new Intent(getApplicationContext(), LikeActivity.class));
				return super.onOptionsItemSelected(item);
	
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void showLongToast(final Object message) {
		Toast.makeText(getApplicationContext(), String.valueOf(message), Toast.LENGTH_LONG).show();
	}

	public void showShortToast(final Object message) {
		Toast.makeText(getApplicationContext(), String.valueOf(message), Toast.LENGTH_SHORT).show();
	}

	protected void openBook() {
		// Request code 1 is what onActivityResult receives together with the picker's result.
		startActivityForResult(new Intent(getApplicationContext(), FileDialog.class), 1);
	}

	protected void openSettings() {
		startActivity(new Intent(getApplicationContext(), PreferencesActivity.class));
	}

	protected void openHelp() {
		startActivity(new Intent(getApplicationContext(), HelpActivity.class));
	}

	protected void openReader() {
		startActivity(new Intent(getApplicationContext(), EnReaderActivity.class));
	}

	protected void openBookmarks() {
		startActivity(new Intent(getApplicationContext(), MemoriesActivity.class));
	}

	protected void openAppStore() {
		// Opens the storeUrl that onCreate set, with request code 7.
		startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(this.storeUrl)), 7);
	}
	
	protected void openTranslateApp() {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.translate"));
		startActivityForResult(intent, 9);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		
		// Id 3 is a spinner that cannot be cancelled. Id 4 is a horizontal bar kept in
		// dictionaryDialog so isDictionaryInstalled can hand it to WordStore. Any other id gets a
		// plain Dialog.
		switch (id) {
			case 3:
				final ProgressDialog loadingDialog = new ProgressDialog(this);
				loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingDialog.setCancelable(false);
				loadingDialog.setMessage(getResources().getText(
						R.string.dialog_progress_calculate));
				
				dialog = loadingDialog;
				break;
				
			case 4:
				this.dictionaryDialog = new ProgressDialog(this);
				this.dictionaryDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				this.dictionaryDialog.setCancelable(false);
				this.dictionaryDialog.setMessage(getResources().getText(
						R.string.dialog_progress_dictionary));
				this.dictionaryDialog.setProgress(0);
				
				dialog = dictionaryDialog;
				break;
			
			default:
				dialog = new Dialog(this);

		}
		
		return dialog;
	}
	
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// Only id 1 has its progress reset to 0 each time it is shown again; every other id is
		// shown as it was left.
		switch (id) {
			
			case 1:
				// Progress resetting
				((ProgressDialog) dialog).setProgress(0);
				break;
		}
	}

	/**
	 * Any non-null active network counts as available; whether that network is actually connected
	 * is not checked.
	 */
	protected boolean isNetworkAvailable() {
		final ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = cm.getActiveNetworkInfo();

		if (info == null) {
			return false;
		}
		
		return true;
	}

	/**
	 * Works depth-first and detaches each background drawable's callback so the drawable no longer
	 * points back at its view. Children are visited before removeAllViews, because removing them
	 * first would drop getChildCount to 0 and skip them.
	 */
	protected void recycleViewTree(View v) {
		
        if (v.getBackground() != null) {
        	v.getBackground().setCallback(null);      
        }
        
        if (v instanceof ViewGroup) {
        	
            for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
                recycleViewTree(((ViewGroup)v).getChildAt(i));
            }
            
            ((ViewGroup)v).removeAllViews();
        }
    }

	protected void vibrate() {
    	// Fixed vibration of 100 ms.
    	final long vibrationLength = 100;
    	final Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
    	
    	v.vibrate(vibrationLength);
	}
	
	/**
	 * Opens a WordStore for a single hasTranslatedWords query and then closes it. dictionaryDialog
	 * is passed as it stands, which is null unless dialog 4 was created earlier.
	 */
	protected boolean isDictionaryInstalled() {
		final WordStore ws = new WordStore(getApplicationContext(), getApplicationContext().getAssets(), this.dictionaryDialog);
		final boolean installed = ws.hasTranslatedWords();
		
		ws.close();

		return installed;
	}
	
	protected int getVersionCode() {
		// Stays 0 if the package lookup fails; that failure is logged under label 58.
		int vn = 0;
		
		try {
			vn = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			ErrorLogger.logError("58", e);
		}
		
		return vn;
	}
	
	/**
	 * Static, so it works with any Context. It sets the JVM default locale and the resources'
	 * configuration locale, so later resource lookups through that context use the new locale.
	 */
	public static void setAppLocale(final Context ctx, final Locale locale) {
        Locale.setDefault(locale);
        final Configuration config = new Configuration();
        config.locale = locale;
        ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());
    }
	
	/**
	 * Pixels divided by dots per inch give the length of each side in inches. For example,
	 * 720x1280 at 320 dpi gives 2.25 and 4.0, and sqrt(5.06+16) is about 4.59 inches.
	 */
	private double getScreenDiagonalInches() {
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		final double x = Math.pow(dm.widthPixels/dm.xdpi, 2);
		final double y = Math.pow(dm.heightPixels/dm.ydpi, 2);
		
		return Math.sqrt(x+y);
	}
	
	/**
	 * Resolves the theme's actionBarSize attribute and converts its dimension to pixels for the
	 * current display; returns 0 when the theme lacks the attribute.
	 */
	private int calculateActionBarHeight() {	
		final TypedValue tv = new TypedValue();
		
		final boolean gotActionBarSize = getApplicationContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
		final int actionBarHeight = gotActionBarSize
				? TypedValue.complexToDimensionPixelSize(tv.data, getApplicationContext().getResources().getDisplayMetrics())
				: 0;
		
		return actionBarHeight;
	}
	
	protected int getActionBarHeight() {
		return this.actionBarHeight;
	}
	
	/**
	 * A diagonal below 6 inches counts as small, so the 4.59-inch example above is small and keeps
	 * actionBarHeight at 0.
	 */
	protected boolean isSmallScreen() {
		return (getScreenDiagonalInches() < 6);
	}
}
