/*
 * Checks the lookup behaviour behind the reader by tapping words and reading back what the popups,
 * dialogs, tips, started intents and media players show. The helpers come from ReaderLookupTest:
 * open builds a reader over given text, tapWord opens the popup for the nth occurrence of a word,
 * and describe flattens a popup into one string. In these strings, the tapped form comes first and
 * the base form or phrases follow after " | ". One test drives WordLookup and WordStore directly,
 * without an activity.
 */
package com.garvevio.enreaderpro;

import static com.garvevio.enreaderpro.ReaderLookupTest.describe;
import static com.garvevio.enreaderpro.ReaderLookupTest.offsetOf;
import static com.garvevio.enreaderpro.ReaderLookupTest.page;
import static com.garvevio.enreaderpro.ReaderLookupTest.tapWord;
import static com.garvevio.enreaderpro.ReaderLookupTest.tipAt;
import static com.garvevio.enreaderpro.ReaderLookupTest.tips;
import static com.garvevio.enreaderpro.ReaderLookupTest.translation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.PopupWindow;

import com.garvevio.enreaderfree.R;
import com.garvevio.enreaderpro.dictionary.WordLookup;
import com.garvevio.enreaderpro.storage.WordStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The rules under the reader's lookup: stems and inflections, phrases, sentences, tips by position, audio. */
@RunWith(AppTestRunner.class)
public class ReaderRulesTest {

	/**
	 * Holds the straight- and curly-quoted sentences the sentence-button test expects, and the
	 * phrase words "a lot of", "at least" and "lasting" used by the phrase tests.
	 */
	static final String QUOTES = "\"Where is the door?\" he said. “Stop,” he said; he took a lot of paper at least once and sat at lasting doors. ";

	/**
	 * Thirty copies of FILLER push the text past the first page, so there is a second page for
	 * tests that turn pages.
	 */
	static PageViewerActivity open() throws Exception {
		StringBuilder text = new StringBuilder(ReaderLookupTest.FIRST).append(QUOTES);
		for (int i = 0; i < 30; i++) {
			text.append(ReaderLookupTest.FILLER);
		}
		return ReaderLookupTest.open(text.toString());
	}

	/**
	 * Closing with close_btn3 after describing means each lookup starts with no popup left open by
	 * the one before.
	 */
	static String lookUp(PageViewerActivity reader, String word) throws InterruptedException {
		PopupWindow popup = tapWord(reader, word, 0);
		String shown = describe(popup);
		popup.getContentView().findViewById(R.id.close_btn3).performClick();
		return shown;
	}

	/**
	 * Idling after the click lets the tip be placed before the caller taps again.
	 */
	static void pick(PopupWindow popup, String word, String translation) {
		translation(popup, word, translation).performClick();
		AppTestSupport.idle();
	}

	@Test
	public void lookupFollowsInflectionsStemsAndCapitals() throws Exception {
		PageViewerActivity reader = open();
		Map<String, String> expected = new LinkedHashMap<>();
		// The expected form is "tapped form [transcription] | base form [transcription]
		// translations". A part without a transcription, as for "books" or "carry", shows none.
		expected.put("walked", "walked [wɔːkt] | walk [wɔːk] ходить пешком, гулять, прогулка");
		expected.put("books", "books | book [bʊk] книга, заказывать");
		expected.put("children", "children [ˈtʃɪldrən] | child [tʃaɪld] ребёнок");
		expected.put("went", "went прош. вр. от go | go [ɡəʊ] идти, ходить, ехать");
		expected.put("carried", "carried | carry нести, носить");
		// A capitalised word that is itself an entry is shown alone, with no base form after a
		// bar.
		expected.put("March", "March [mɑːtʃ] март");
		for (Map.Entry<String, String> word : expected.entrySet()) {
			assertEquals(word.getValue(), lookUp(reader, word.getKey()));
		}
	}

	@Test
	public void popupListsThePagePhrasesHoldingTheWord() throws Exception {
		PageViewerActivity reader = open();
		// Phrases on the page that contain the tapped word follow its own entry as "phrase:
		// translation". A word in no such phrase, like "paper", has no bar at all.
		assertEquals("for [fɔː] для, за, ради | look for: искать", lookUp(reader, "for"));
		assertEquals("lot [lɒt] множество, жребий, участок | a lot of: много, множество", lookUp(reader, "lot"));
		assertEquals("least [liːst] наименьший | at least: по крайней мере, как минимум", lookUp(reader, "least"));
		assertEquals("lasting | last [lɑːst] последний, длиться", lookUp(reader, "lasting"));
		assertEquals("paper бумага, газета", lookUp(reader, "paper"));
	}

	@Test
	public void phraseGroupIsFoundAnywhereOnThePage() throws Exception {
		// "in front of" lies on the second line, away from the line the test starts with. It is
		// still offered when "front" is tapped.
		PageViewerActivity reader = ReaderLookupTest.open("The man walked to the old house.\nHe sat in front of the door. ");
		assertEquals("front [frʌnt] перед, передняя сторона | in front of: перед, впереди", lookUp(reader, "front"));
	}

	@Test
	public void lookupSearchesANewTextAfterACancel() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		WordStore store = new WordStore(app, app.getAssets());
		WordLookup lookup = new WordLookup(app, store);
		lookup.setText("He looked for a book.");
		// The first text is cancelled before search. The five matches must therefore come only
		// from the second text set.
		lookup.cancel();
		lookup.setText("The man walked to the old house.");
		lookup.search();
		assertEquals(5, lookup.getMatches().size());
		store.close();
	}

	@Test
	public void sentenceButtonSendsTheWholeSentenceAroundTheWord() throws Exception {
		PageViewerActivity reader = open();
		// A package named for Google Translate is installed first. The sentence button is then
		// checked by the intent it starts, whose EXTRA_TEXT is the sentence.
		PackageInfo translate = new PackageInfo();
		translate.packageName = "com.google.android.apps.translate";
		shadowOf(reader.getPackageManager()).installPackage(translate);
		assertEquals("Where is the door?", sentenceOf(reader, "door"));
		// Closing quotes stay with the sentence, and a semicolon ends it as well as a full stop or
		// question mark.
		assertEquals("“Stop,” he said;", sentenceOf(reader, "Stop"));
		assertEquals("he took a lot of paper at least once and sat at lasting doors.", sentenceOf(reader, "took"));

		// A sentence that the page break cuts in two is sent whole.
		ReaderLookupTest.click(reader, R.id.nextBtn);
		String text = page(reader).getText().toString();
		assertFalse(text, text.startsWith("The"));
		// The first word on the second page starts a sentence begun on page one. Whitespace is
		// collapsed because the page text may break its lines differently from FILLER.
		String first = text.trim().split(" ")[0];
		assertEquals(ReaderLookupTest.FILLER.trim(), sentenceOf(reader, first).replaceAll("\\s+", " "));
	}

	static String sentenceOf(PageViewerActivity reader, String word) throws InterruptedException {
		tapWord(reader, word, 0).getContentView().findViewById(R.id.google_translate_s3).performClick();
		Intent intent = shadowOf(reader).getNextStartedActivity();
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void tipsBelongToTheirPlaceAndComeBackThere() throws Exception {
		PageViewerActivity reader = open();
		// The two "said" taps pick different translations. Tips are tied to each position, not to
		// the word.
		pick(tapWord(reader, "said", 0), "say", "говорить");
		pick(tapWord(reader, "said", 1), "say", "сказать");
		pick(tapWord(reader, "March", 0), "March", "март");
		// A tap on the space between two words offers both; a chooser closed with Back offers
		// nothing later, and the second word of the next one is picked.
		AppTestSupport.tapText(page(reader), offsetOf(page(reader), "man walked", 0) + "man".length());
		// Dialog 13 is the chooser offered when a tap falls between two words. Cancelling it must
		// leave no popup and no tip.
		shadowOf(reader).getDialogById(13).cancel();
		AppTestSupport.tapText(page(reader), offsetOf(page(reader), "boy carried", 0) + "boy".length());
		AlertDialog words = (AlertDialog) shadowOf(reader).getDialogById(13);
		assertEquals(List.of("boy", "carried"), items(words));
		// Item 1 is "carried". Its popup is not returned by a helper, so it is taken from the
		// application's latest popup window.
		shadowOf(words).clickOnItem(1);
		pick(shadowOf(reader.getApplication()).getLatestPopupWindow(), "carry", "носить");

		// The tips are expected in the order they were made.
		List<String> expected = new ArrayList<>(List.of(tipAt(reader, "говорить", "said", 0), tipAt(reader, "сказать", "said", 1),
				tipAt(reader, "март", "March", 0), tipAt(reader, "носить", "carried", 0)));
		assertEquals(expected, tips(reader));
		ReaderLookupTest.click(reader, R.id.nextBtn);
		ReaderLookupTest.click(reader, R.id.prevBtn2);
		// After a page turn and back, the tips are rebuilt, and their order may differ. Both lists
		// are sorted, and the test waits until they match, since the rebuild does not finish at
		// once.
		expected.sort(null);
		AppTestSupport.idleUntil("the four tips back in place", () -> {
			List<String> shown = tips(reader);
			shown.sort(null);
			return shown.equals(expected);
		});
	}

	static List<String> items(AlertDialog dialog) {
		List<String> items = new ArrayList<>();
		for (CharSequence item : shadowOf(dialog).getItems()) {
			items.add(item.toString());
		}
		return items;
	}

	@Test
	public void onlineAudioFallsBackToTheBaseFormWhenTheWordHasNone() throws Exception {
		String site = "http://www.freedictionary.org/pronunciation_sound/";
		// Setting "walked.mp3" as the data source throws, while "walk.mp3" plays for 3000 ms. The
		// fallback to the base form is the only way to reach a started player.
		ShadowMediaPlayer.addException(DataSource.toDataSource(site + "walked.mp3"), new IOException("not found"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(site + "walk.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every player the code creates is collected, so the test can see that the fallback reuses
		// one player rather than making a second.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// With playOnTranslate on, tapping a word starts its audio with no further click.
		ReaderLookupTest.setPreference("playOnTranslate", true);
		PageViewerActivity reader = open();
		tapWord(reader, "walked", 0);
		AppTestSupport.idleUntil("the base form playing", () -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(DataSource.toDataSource(site + "walk.mp3"), players.get(0).getDataSource());

		// The word's own audio fails while it plays: the base form follows.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(site + "books.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(site + "book.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		tapWord(reader, "books", 0);
		AppTestSupport.idleUntil("the word playing", () -> players.size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.STARTED);
		// This is an error raised while the word's own audio plays, rather than when its source is
		// set. The same player must then switch to "book.mp3" and start again.
		players.get(1).invokeErrorListener(1, 0);
		AppTestSupport.idleUntil("the base form playing", () -> players.get(1).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(DataSource.toDataSource(site + "book.mp3"), players.get(1).getDataSource());
	}
}
