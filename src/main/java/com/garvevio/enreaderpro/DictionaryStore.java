/*
 * Points the shared book-file checker at a language's gzip dictionary and picks a directory: the
 * external downloads path when external storage can be read or written, otherwise an EBooks cache
 * path.
 */
package com.garvevio.enreaderpro;

import android.content.Context;
import android.os.Environment;

import java.io.FileNotFoundException;

public class DictionaryStore extends BookFileChecker {

	public DictionaryStore(Context context, LanguageOption language) {
		super(getDictionaryPath(language), context);
	}

	public String getBookDirectory(Context context) throws FileNotFoundException {
			return Environment.getExternalStorageDirectory().canRead() || Environment.getExternalStorageDirectory().canWrite()
					? getExternalPath(context, Environment.DIRECTORY_DOWNLOADS) 
					: getCachePath(context, "EBooks");
	}

	// Private stuff
	private static final String getDictionaryPath(LanguageOption language) {
		// A code of en gives /dict2/en.txt.gz.
		return "/dict2/" + language.getCode() + ".txt.gz";
	}
	
}
