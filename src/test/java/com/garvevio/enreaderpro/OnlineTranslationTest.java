/*
 * Tests of online translation through the stub translation server, which answers each text with
 * "[ru] " before it. Two tests tap a word that is missing from the dictionary in the reader. One
 * reaches the online result and picks it as a tip over the page, and the other finds the stub down
 * and sees the no-connection message. A third calls GoogleTranslator directly with forty long
 * phrases and checks how they are split into requests and returned in order. The static
 * Translate.translateDown flag is shared with the stub and reset after each test.
 */
package com.garvevio.enreaderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvevio.enreaderfree.R;
import com.garvevio.enreaderpro.translate.GoogleTranslator;
import com.garvevio.enreaderpro.translate.TranslationResult;
import com.garvevio.enreaderpro.ui.components.MiniDictionaryView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServers;
import stubserver.Translate;

@RunWith(AppTestRunner.class)
public class OnlineTranslationTest {

	@After
	public void translationBackUp() {
		// The flag is static, so it outlives the test; clearing it keeps later tests from seeing
		// the translator down.
		Translate.translateDown = false;
	}

	@Test
	public void wordMissingFromDictionaryIsTranslatedOnlineAndPickedAsTip() throws Exception {
		// "zorblax" has no dictionary entry, so the popup carries the online-translation title
		// instead of dictionary rows.
		PageViewerActivity reader = ReaderLookupTest.open("The man walked to the zorblax house.\n");
		PopupWindow popup = ReaderLookupTest.tapWord(reader, "zorblax", 0);
		View content = popup.getContentView();
		assertEquals(reader.getString(R.string.dialog_gtranslate_title), ((TextView) content.findViewById(R.id.dialog_title)).getText().toString());
		// The online answer arrives asynchronously; the translation view only exists once it has
		// come back.
		AppTestSupport.idleUntil("the online translation", () -> content.findViewById(R.id.translation) != null);
		assertEquals("zorblax", ((TextView) content.findViewById(R.id.word)).getText().toString());
		TextView translation = content.findViewById(R.id.translation);
		assertEquals("[ru] zorblax", translation.getText().toString());

		// Picking the online translation closes the popup and leaves it as the one tip on the
		// page.
		translation.performClick();
		assertFalse(popup.isShowing());
		assertEquals(List.of("[ru] zorblax"), tipTexts(reader));
	}

	@Test
	public void unreachableTranslatorShowsNoConnection() throws Exception {
		PageViewerActivity reader = ReaderLookupTest.open("The man walked to the zorblax house.\n");
		// The flag is set after the reader opens, so only the lookup meets the outage.
		Translate.translateDown = true;
		View content = ReaderLookupTest.tapWord(reader, "zorblax", 0).getContentView();
		AppTestSupport.idleUntil("the error", () -> content.findViewById(R.id.dialog_error_container).getVisibility() == View.VISIBLE);
		assertEquals(reader.getString(R.string.dialog_no_connection), ((TextView) content.findViewById(R.id.dialog_error)).getText().toString());
		assertNull(content.findViewById(R.id.translation));
	}

	@Test
	public void phrasesGoInRequestsWithinFiveKilobytesOnceEachInOrder() throws Exception {
		StubServers.start();
		// Each phrase is "Phrase i " plus six copies of a 47-character sentence, about 291
		// characters. URL-encoding turns spaces into '+' and leaves the length unchanged, so with
		// "&q=" a phrase costs 294 or 295 bytes. At most 17 fit in 5120 bytes, and 40 phrases need
		// at least three requests.
		String[] phrases = new String[40];
		for (int i = 0; i < phrases.length; i++) {
			phrases[i] = "Phrase " + i + " " + "walked to the old house and looked for a book. ".repeat(6);
		}
		List<Integer> sizes = new ArrayList<Integer>();
		List<TranslationResult> results = new ArrayList<TranslationResult>();
		// A one-element array lets the anonymous listener count errors, since a captured local
		// must be effectively final.
		int[] errors = new int[1];
		new GoogleTranslator().translate(phrases, "en", "ru", new GoogleTranslator.TranslationListener() {
			@Override
			public void onResult(ArrayList<TranslationResult> list) {
				// Each call carries every result so far, so sizes holds running totals and results
				// keeps only the latest, complete list.
				sizes.add(list.size());
				results.clear();
				results.addAll(list);
			}

			@Override
			public void onError() {
				errors[0]++;
			}
		});

		// These checks run right after translate returns, so the test expects every listener call
		// to have been made by then.
		assertEquals(0, errors[0]);
		assertTrue("more than one request: " + sizes, sizes.size() > 1);
		int from = 0;
		for (int size : sizes) {
			int bytes = 0;
			// Between two running totals lie the phrases one request added, each costing "&q="
			// plus its encoded text; each total must grow and each request stay within 5 KB.
			for (int i = from; i < size; i++) {
				bytes += ("&q=" + URLEncoder.encode(phrases[i], "UTF-8")).getBytes(StandardCharsets.UTF_8).length;
			}
			assertTrue("request of " + bytes + " bytes", size > from && bytes <= 5 * 1024);
			from = size;
		}
		assertEquals(phrases.length, results.size());
		for (int i = 0; i < phrases.length; i++) {
			assertEquals(phrases[i], results.get(i).getOriginal());
			assertEquals("[ru] " + phrases[i], results.get(i).getTranslated());
		}
	}

	/** The texts of the tips over the page's words. */
	static List<String> tipTexts(PageViewerActivity reader) {
		ViewGroup container = reader.findViewById(R.id.textViewContainer);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < container.getChildCount(); i++) {
			// Only MiniDictionaryView children are tips; other children of the container are
			// skipped.
			if (container.getChildAt(i) instanceof MiniDictionaryView) {
				texts.add(((TextView) container.getChildAt(i).findViewById(R.id.txt)).getText().toString());
			}
		}
		return texts;
	}
}
