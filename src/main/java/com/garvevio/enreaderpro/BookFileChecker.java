/*
 * Base class for locating a book file both remotely and locally. The constructor puts the mirror
 * hosts in random order. getCurrentMirror, nextMirror and buildUrl share mirrorIndex: a caller
 * builds a URL and, on failure, advances with nextMirror until it returns false. Local targets
 * come from getExternalPath or getCachePath, and both name the file after the last segment of
 * remotePath. Static helpers judge a download by its size and delete files.
 */
package com.garvevio.enreaderpro;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class BookFileChecker {

	protected String remotePath;	

	private final Context context;

	private final List<String> mirrors;
	private static final String[] mirrorHosts = {
			"site-one.example",
			"site-two.example",
	};
	
	protected int mirrorIndex = 0;
	
	public BookFileChecker(String remotePath, Context context) {
		this.remotePath = remotePath;
		this.context = context;
		
		final List<String> mirrorsList = Arrays.asList(BookFileChecker.mirrorHosts);
		
		// The random order is drawn per instance, so the first mirror tried varies between
		// checkers.
		Collections.shuffle(mirrorsList);
		
		this.mirrors = mirrorsList;
	}
	
	protected String getCurrentMirror() {
		return this.mirrors.get(mirrorIndex);
	}
	
	public boolean nextMirror() {
		// Stops at the last host: with two hosts, one call moves the index from 0 to 1 and the
		// next call returns false.
		if (mirrorIndex < mirrors.size() - 1) {
			mirrorIndex++;
			
			return true;
		}
		
		return false;
	}

	public static boolean isFileComplete(final String localPath) {
		final File f = new File(localPath);
		// Missing files, and files of 200 bytes or fewer, count as incomplete.
		return (f.exists() && f.length()>200);
	}
	
	public String buildUrl() {
		
		URL remoteUrl = null;
		
		// Always uses plain http on port 80. The multi-argument URI constructor quotes illegal
		// characters in remotePath, so a space becomes %20.
		try {
			// The query carries the app's version code
			remoteUrl = new URI("http", null, getCurrentMirror(), 80, remotePath,
					"v=" + String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode),
					null).toURL();
		} catch (final URISyntaxException e) {
			ErrorLogger.logError("41", e);
		} catch (final MalformedURLException e) {
			ErrorLogger.logError("42", e);
		} catch (final PackageManager.NameNotFoundException e) {
			ErrorLogger.logError("43", e);
		}

		return remoteUrl.toString();		
	}
	
	protected String getExternalPath(final Context context, final String settingName) throws FileNotFoundException {
		
		// Directory named settingName at the external storage root. It is created if absent, and
		// FileNotFoundException is thrown if it still does not exist or cannot be written.
		final File f = new File(Environment.getExternalStorageDirectory().getPath() + "/" + settingName);
		
		if (!f.exists()) {
			f.mkdirs();
		}
		
		if (!f.exists() || !f.canWrite()) {
			throw new FileNotFoundException();
		}
		
		return f.getPath() + "/" + new File(this.remotePath).getName();		
	}
	
	protected String getCachePath(final Context context, final String settingName) throws FileNotFoundException {
		
		// Clearing first means each returned cache path points into an emptied directory, so this
		// path holds one cached book at a time.
		clearCacheDir(context, settingName);
		
		final File f = context.getDir(settingName, Context.MODE_PRIVATE);
		
		if (!f.canWrite()) {
			throw new FileNotFoundException();
		}
		
		return f.getPath() + "/" + new File(this.remotePath).getName();
	}
	
	public static void clearCacheDir(final Context context, final String settingName) {
		
		final File f = context.getDir(settingName, Context.MODE_PRIVATE);
		
		if (f.list().length > 0) {
			for(final File child : f.listFiles()) {
				child.delete();
			}
			
			context.getDir(settingName, Context.MODE_PRIVATE);
		}
	}
	
	public static void deleteFile(final String filePath) {
		try {
			final File f = new File(filePath);
			
			if (f.exists()) {
				f.delete();
			}
		} catch (final Exception e) {
			ErrorLogger.logError("44", e);
		}
	}
}
