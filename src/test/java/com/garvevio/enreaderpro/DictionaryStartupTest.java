package com.garvevio.enreaderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.garvevio.enreaderpro.storage.WordStore;

import java.io.File;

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
}
