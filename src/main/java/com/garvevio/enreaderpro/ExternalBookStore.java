/*
 * Checks a book file given by URI and supplies a directory for it: the external downloads path
 * when external storage can be read or written, otherwise an EBooks cache path.
 */
package com.garvevio.enreaderpro;

import android.content.Context;
import android.os.Environment;

import java.io.FileNotFoundException;

public class ExternalBookStore extends BookFileChecker {
	
	public ExternalBookStore(String uri, Context context) {
		super(uri, context);
	}
	
	public String getBookDirectory(Context context) throws FileNotFoundException {
		String privateDir;
		
		if (Environment.getExternalStorageDirectory().canRead() || Environment.getExternalStorageDirectory().canWrite())
			privateDir = getExternalPath(context, Environment.DIRECTORY_DOWNLOADS);
		else 
			privateDir = getCachePath(context, "EBooks");
		return privateDir;
	}
	
	@Override
	protected String getCachePath(Context context, String directory) throws FileNotFoundException {
		// clearCacheDir runs before the inherited lookup each time this fallback is taken.
		clearCacheDir(context, directory);
		return super.getCachePath(context, directory);
	}

}
