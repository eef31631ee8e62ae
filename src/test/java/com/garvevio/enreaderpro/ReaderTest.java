package com.garvevio.enreaderpro;

import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ReaderTest {

	@Test
	public void openedBookShowsFirstPage() throws Exception {
		EnReaderActivity home = AppTestSupport.startWithDictionary().get();
		File book = new File(Environment.getExternalStorageDirectory(), "walk.txt");
		Files.write(book.toPath(), "The man walked to the old house. He looked for a book.\n".getBytes(StandardCharsets.UTF_8));
		PageViewerActivity reader = AppTestSupport.openBook(home, book.getPath()).get();
		String text = ((TextView) reader.findViewById(com.garvevio.enreaderfree.R.id.textView1)).getText().toString();
		assertTrue(text, text.trim().startsWith("The man walked"));
	}
}
