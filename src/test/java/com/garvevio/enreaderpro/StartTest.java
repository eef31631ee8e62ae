/*
 * Checks that the first start offers a chooser whose first three items are the Russian, Japanese
 * and German dictionary languages, in that order.
 */
package com.garvevio.enreaderpro;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class StartTest {

	@Test
	public void firstStartOffersTheThreeDictionaryLanguages() throws Exception {
		AppTestSupport.startApp();
		AlertDialog chooser = (AlertDialog) AppTestSupport.latestDialog();
		CharSequence[] items = shadowOf(chooser).getItems();
		assertArrayEquals(new String[] {"Русский (Russian)", "日本語 (Japanese)", "Deutsch (German)"},
				new String[] {items[0].toString(), items[1].toString(), items[2].toString()});
	}
}
