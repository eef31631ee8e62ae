// Replacement for the file chooser activity: lists folders and book files from external
// storage; a picked file is returned with the extras RESULT_PATH and RESULT_TYPE = RESULT_TYPE_FILE.
package com.lamerman;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileDialog extends ListActivity {

	private static final String[] EXTENSIONS = {".txt", ".srt", ".epub", ".fb2", ".fb2.zip"};

	private final List<File> entries = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		show(Environment.getExternalStorageDirectory());
	}

	/** Lists ".." (unless at the root), then the sub-folders, then the book files, each sorted by name. */
	private void show(File dir) {
		setTitle(dir.getAbsolutePath());
		entries.clear();
		List<String> names = new ArrayList<>();
		if (dir.getParentFile() != null) {
			entries.add(dir.getParentFile());
			names.add("..");
		}
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					if (f1.isDirectory() != f2.isDirectory()) {
						return f1.isDirectory() ? -1 : 1;
					}
					return f1.getName().compareToIgnoreCase(f2.getName());
				}
			});
			for (File file : files) {
				if (file.isDirectory()) {
					entries.add(file);
					names.add(file.getName() + "/");
				} else if (isBook(file.getName())) {
					entries.add(file);
					names.add(file.getName());
				}
			}
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
	}

	private static boolean isBook(String name) {
		for (String extension : EXTENSIONS) {
			if (name.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = entries.get(position);
		if (file.isDirectory()) {
			show(file);
		} else {
			Intent result = new Intent();
			result.putExtra("RESULT_PATH", file.getAbsolutePath());
			result.putExtra("RESULT_TYPE", "RESULT_TYPE_FILE");
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
