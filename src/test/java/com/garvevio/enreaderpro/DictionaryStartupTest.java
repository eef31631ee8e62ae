/*
 * Tests what picking a language on first start loads into WordStore: the bundled dictionary, then
 * the full one downloaded and imported. It also checks that loading again does not duplicate
 * phrase groups and that a failed import keeps the existing words.
 */
package com.garvevio.enreaderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.garvevio.enreaderpro.storage.WordStore;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class DictionaryStartupTest {

	@Test
	public void pickedLanguageLoadsBundledThenDownloadsFullDictionary() throws Exception {
		EnReaderActivity activity = AppTestSupport.startWithDictionary().get();
		assertEquals(LanguageOption.RU, ((EnReaderApplication) activity.getApplication()).getPrefs().getLanguage());
		WordStore store = new WordStore(activity, activity.getAssets());
		assertTrue(store.hasTranslatedWords());
		assertEquals("ходить пешком;гулять;прогулка", store.findWord("walk").getTranslation());
		store.close();
		// The downloaded archive is deleted once imported.
		assertFalse(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/ru.txt.gz").exists());
	}

	@Test
	public void reloadAndFailedImportKeepTheDictionaryWhole() throws Exception {
		EnReaderActivity activity = AppTestSupport.startApp().get();
		AppTestSupport.pickLanguage(LanguageOption.RU);
		AppTestSupport.waitForAlert(activity.getString(com.garvevio.enreaderfree.R.string.dialog_need_dictionary));
		WordStore store = new WordStore(activity, activity.getAssets());
		// The bundled Russian dictionary gives 4 phrase groups.
		assertEquals(4, store.getPhraseGroups().size());
		// A second load replaces the phrase groups rather than adding to them.
		store.loadDictionaries(LanguageOption.RU);
		assertEquals(4, store.getPhraseGroups().size());
		// A file that is no gzip leaves the words as they were.
		File corrupt = new File(activity.getCacheDir(), "ru.txt.gz");
		// Plain text saved under a .gz name, so reading it as gzip fails during the import.
		Files.write(corrupt.toPath(), "walk:|:гулять".getBytes("UTF-8"));
		store.importWordsFromGzip(corrupt.getPath());
		assertTrue(store.hasWords());
		store.close();
	}
}
