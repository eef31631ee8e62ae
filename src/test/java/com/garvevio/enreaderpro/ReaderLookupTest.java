/*
 * Tests of the reader around one page: paging by buttons, swipes and volume keys, the word lookup
 * popup, tips left by picked translations, saving to memories, speech and handing text to the
 * Translate app. Each test writes a book to external storage and opens it from a fresh install
 * with the full dictionary. Shared helpers find a word by its character offset in the page view,
 * tap there for the popup and read the popup back as one string. They also read tips as "text@x"
 * strings, with x as the tip's left margin. Several of them are used by the other reader tests.
 */
package com.garvevio.enreaderpro;

import static com.garvevio.enreaderpro.AppTestSupport.pageNumber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Selection;
import android.text.Spannable;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvevio.enreaderfree.R;
import com.garvevio.enreaderpro.storage.WordStore;
import com.garvevio.enreaderpro.ui.components.MiniDictionaryView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The reader's jobs around the page: paging, looking a word up, tips, memories, speech, Translate. */
@RunWith(AppTestRunner.class)
public class ReaderLookupTest {

	/**
	 * None of FIRST's words such as "looked" or "house" occur in FILLER, so occurrence 0 of them
	 * always lands in the first sentence pair.
	 */
	static final String FIRST = "The man walked to the old house. He looked for a book. ";
	static final String FILLER = "The children went to the sea in March and the boy carried books. ";

	/** From a fresh install with the full dictionary: writes a book of the text and opens it. */
	static PageViewerActivity open(String text) throws Exception {
		EnReaderActivity home = AppTestSupport.startWithDictionary().get();
		File book = new File(Environment.getExternalStorageDirectory(), "book.txt");
		// The book is written as UTF-8, and get() on the opening yields the reader activity once
		// it is up.
		Files.write(book.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return AppTestSupport.openBook(home, book.getPath()).get();
	}

	static String longText() {
		// 55 characters of FIRST plus 30 fillers of 65 characters make 2005 characters, enough for
		// the several pages the paging test walks through.
		StringBuilder text = new StringBuilder(FIRST);
		for (int i = 0; i < 30; i++) {
			text.append(FILLER);
		}
		return text.toString();
	}

	static void setPreference(String key, boolean value) {
		// commit writes synchronously, so the setting is in place before the reader opened next
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
	}

	static TextView page(PageViewerActivity reader) {
		return reader.findViewById(R.id.textView1);
	}

	static PopupWindow tapWord(PageViewerActivity reader, String word, int occurrence) throws InterruptedException {
		return AppTestSupport.tapForPopup(page(reader), offsetOf(page(reader), word, occurrence));
	}

	static int offsetOf(TextView page, String word, int occurrence) {
		// Each pass searches from just past the last hit, so occurrence n is the (n+1)th match: in
		// "The man walked…", "walked" at occurrence 0 is offset 8.
		int offset = -1;
		for (int i = 0; i <= occurrence; i++) {
			offset = page.getText().toString().indexOf(word, offset + 1);
		}
		return offset;
	}

	/** The popup as the user reads it: "word [pron] translation, translation | ... | phrase: translation". */
	static String describe(PopupWindow popup) {
		// A pronunciation is added only when its view is visible; a word's translations are
		// comma-joined, and phrase rows follow as "phrase: translation", all joined with " | ".
		List<String> parts = new ArrayList<>();
		ViewGroup words = popup.getContentView().findViewById(R.id.words_list_container);
		for (int i = 0; i < words.getChildCount(); i++) {
			View row = words.getChildAt(i);
			StringBuilder s = new StringBuilder(((TextView) row.findViewById(R.id.word)).getText());
			TextView pron = row.findViewById(R.id.pron);
			if (pron.getVisibility() == View.VISIBLE) {
				s.append(" ").append(pron.getText());
			}
			List<String> translations = new ArrayList<>();
			for (TextView t : translationViews(row)) {
				translations.add(t.getText().toString());
			}
			if (!translations.isEmpty()) {
				s.append(" ").append(String.join(", ", translations));
			}
			parts.add(s.toString());
		}
		ViewGroup phrases = popup.getContentView().findViewById(R.id.phrases_list_container);
		for (int i = 0; i < phrases.getChildCount(); i++) {
			View row = phrases.getChildAt(i);
			parts.add(((TextView) row.findViewById(R.id.phrase)).getText() + ": " + ((TextView) row.findViewById(R.id.translation)).getText());
		}
		return String.join(" | ", parts);
	}

	static List<TextView> translationViews(View row) {
		List<TextView> views = new ArrayList<>();
		ViewGroup container = row.findViewById(R.id.translationContainer);
		for (int i = 0; i < container.getChildCount(); i++) {
			// Each child of translationContainer is one translation row holding its own
			// translation view.
			views.add(container.getChildAt(i).findViewById(R.id.translation));
		}
		return views;
	}

	static View row(PopupWindow popup, String word) {
		ViewGroup words = popup.getContentView().findViewById(R.id.words_list_container);
		for (int i = 0; i < words.getChildCount(); i++) {
			// The first row whose word text matches is returned; a miss fails with the whole popup
			// in the message.
			if (((TextView) words.getChildAt(i).findViewById(R.id.word)).getText().toString().equals(word)) {
				return words.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + word + " in " + describe(popup));
	}

	static TextView translation(PopupWindow popup, String word, String translation) {
		for (TextView t : translationViews(row(popup, word))) {
			if (t.getText().toString().equals(translation)) {
				return t;
			}
		}
		throw new AssertionError("no translation " + translation + " in " + describe(popup));
	}

	/** The tips over the page: "text@x" each. */
	static List<String> tips(PageViewerActivity reader) {
		List<String> tips = new ArrayList<>();
		ViewGroup container = reader.findViewById(R.id.textViewContainer);
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i) instanceof MiniDictionaryView) {
				MiniDictionaryView tip = (MiniDictionaryView) container.getChildAt(i);
				// The tip's left margin is its x on the page, compared against tipAt.
				tips.add(((TextView) tip.findViewById(R.id.txt)).getText() + "@" + ((RelativeLayout.LayoutParams) tip.getLayoutParams()).leftMargin);
			}
		}
		return tips;
	}

	static String tipAt(PageViewerActivity reader, String text, String word, int occurrence) {
		// The expected x is the layout's horizontal position of the word's first character,
		// truncated to int, matching where the tip's left margin is set.
		return text + "@" + (int) page(reader).getLayout().getPrimaryHorizontal(offsetOf(page(reader), word, occurrence));
	}

	static void click(PageViewerActivity reader, int id) {
		reader.findViewById(id).performClick();
		AppTestSupport.idle();
	}

	static void fling(View view, float dx) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 3f;
		// A press at mid-width and a third of the height, three moves at quarter steps 10 ms
		// apart, then a release at the full dx after 40 ms.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 3; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
		AppTestSupport.idle();
	}

	static void key(PageViewerActivity reader, int keyCode) {
		// Down and up are both sent, as a real key press would send them.
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		AppTestSupport.idle();
	}

	@Test
	public void pagesWithButtonsFlingsAndVolumeKeysUpToTheEndImage() throws Exception {
		PageViewerActivity reader = open(longText());
		// On page 1 the label reads "1/N", so dropping the first two characters leaves N: "1/12"
		// gives "12".
		String total = pageNumber(reader).substring(2);
		assertEquals("1/" + total, pageNumber(reader));
		String first = page(reader).getText().toString();
		click(reader, R.id.nextBtn);
		assertEquals("2/" + total, pageNumber(reader));
		assertFalse(page(reader).getText().toString().equals(first));
		click(reader, R.id.prevBtn2);
		assertEquals("1/" + total, pageNumber(reader));
		assertEquals(first, page(reader).getText().toString());

		View container = reader.findViewById(R.id.textViewContainer);
		// A swipe to the left turns forward and one to the right turns back.
		fling(container, -200);
		assertEquals("2/" + total, pageNumber(reader));
		fling(container, 200);
		assertEquals("1/" + total, pageNumber(reader));

		// Volume down turns forward and volume up back.
		key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("2/" + total, pageNumber(reader));
		key(reader, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("1/" + total, pageNumber(reader));

		// Button presses advance until the label shows the last page.
		while (!pageNumber(reader).equals(total + "/" + total)) {
			click(reader, R.id.nextBtn);
		}
		ImageView end = reader.findViewById(R.id.imageView1);
		assertFalse(end.isShown());
		// One press past the last page swaps the page text for the end image; back returns to the
		// last page itself.
		click(reader, R.id.nextBtn);
		assertTrue(end.isShown());
		assertEquals(R.drawable.the_end, shadowOf(end.getDrawable()).getCreatedFromResId());
		assertFalse(page(reader).isShown());
		click(reader, R.id.prevBtn2);
		assertFalse(end.isShown());
		assertTrue(page(reader).isShown());
		assertEquals(total + "/" + total, pageNumber(reader));
	}

	@Test
	public void tappedWordShowsItsLookupAndThePickedTranslationStaysAsATip() throws Exception {
		PageViewerActivity reader = open(longText());
		PopupWindow popup = tapWord(reader, "looked", 0);
		assertEquals("looked | look [lʊk] смотреть, выглядеть, взгляд | look for: искать", describe(popup));

		// Picking a translation closes the popup and leaves one tip at the tapped word's x.
		translation(popup, "look", "взгляд").performClick();
		AppTestSupport.idle();
		assertFalse(popup.isShowing());
		String tip = tipAt(reader, "взгляд", "looked", 0);
		assertEquals(List.of(tip), tips(reader));

		// Turning the page clears the tips; coming back restores the saved tip only once the
		// page's loader has delivered it, hence the wait.
		click(reader, R.id.nextBtn);
		assertEquals(List.of(), tips(reader));
		click(reader, R.id.prevBtn2);
		AppTestSupport.idleUntil("the tip restored", () -> tips(reader).equals(List.of(tip)));

		// A page turned before its loader's tips are shown gets none of them.
		reader.findViewById(R.id.nextBtn).performClick();
		reader.findViewById(R.id.prevBtn2).performClick();
		loader(reader).join(20000);
		reader.findViewById(R.id.nextBtn).performClick();
		loader(reader).join(20000);
		AppTestSupport.idle();
		assertEquals(List.of(), tips(reader));
	}

	@Test
	public void lastWordOfAPageEndingWithNoStopIsLookedUpWhole() throws Exception {
		EnReaderActivity home = AppTestSupport.startWithDictionary().get();
		// The paragraph ends without a full stop, so the page's last word is the check: "house"
		// must be looked up whole.
		File book = BookOpenTest.write(BookOpenTest.file("house.fb2"),
				"<?xml version=\"1.0\"?><FictionBook><body><section><p>He sat in the old house</p></section></body></FictionBook>");
		PageViewerActivity reader = AppTestSupport.openBook(home, book.getPath()).get();
		assertEquals("house [haʊs] дом", describe(tapWord(reader, "house", 0)));
	}

	/** The page's loader thread, where saved tips come back from. */
	static Thread loader(PageViewerActivity reader) throws ReflectiveOperationException {
		// The loader is read by reflection from the translateThread field; callers join it for up
		// to 20 seconds.
		java.lang.reflect.Field loader = PageViewerActivity.class.getDeclaredField("translateThread");
		loader.setAccessible(true);
		return (Thread) loader.get(reader);
	}

	@Test
	public void removeTranslationsSettingLeavesTipsOffAPageShownAgain() throws Exception {
		// The preference is set before open so the reader starts with it.
		setPreference("removeTranslationsOnPageChange", true);
		PageViewerActivity reader = open(longText());
		translation(tapWord(reader, "looked", 0), "look", "взгляд").performClick();
		AppTestSupport.idle();
		assertEquals(1, tips(reader).size());

		click(reader, R.id.nextBtn);
		click(reader, R.id.prevBtn2);
		// The page's loader thread is where saved tips would come back: wait for it to end.
		loader(reader).join(20000);
		AppTestSupport.idle();
		assertEquals(List.of(), tips(reader));
	}

	@Test
	public void bookmarksAndPickedTranslationsGoToMemories() throws Exception {
		setPreference("saveSelectedTranslationToMemories", true);
		PageViewerActivity reader = open(longText());
		PopupWindow popup = tapWord(reader, "looked", 0);
		// The bookmark on a word's row saves the word with all its translations, joined by "; ".
		row(popup, "look").findViewById(R.id.dictionary_dialog_bookmark_btn).performClick();
		assertEquals(reader.getString(R.string.toast_saved_to_memories), ShadowToast.getTextOfLatestToast());
		((View) translation(popup, "look", "взгляд").getParent()).findViewById(R.id.dictionary_dialog_bookmark_btn).performClick();
		// With saveSelectedTranslationToMemories on, picking a translation saves it under the
		// tapped form "looked", not the headword.
		translation(popup, "look", "смотреть").performClick();
		AppTestSupport.idle();

		WordStore store = new WordStore(reader, reader.getAssets());
		List<String> rows = new ArrayList<>();
		// Read in DATE order, the rows match the order of the three saves.
		for (Map<String, String> entry : store.getMemoryEntries(WordStore.SortOrder.DATE)) {
			rows.add(entry.get("row"));
		}
		store.close();
		assertEquals(List.of("look - смотреть; выглядеть; взгляд", "look - взгляд", "looked - смотреть"), rows);
	}

	@Test
	public void playButtonSpeaksThroughTheEngineElseOnlineAudioAndPlayOnTranslateSpeaksAtOnce() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The shadow of every media player created is kept, so the test can see which players were
		// made and their state.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		String audio = "http://www.freedictionary.org/pronunciation_sound/look.mp3";
		// Registering the audio's data source, with a 3000 ms duration, lets the shadow player
		// prepare and start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(3000, 0));
		PageViewerActivity reader = open(longText());

		// No speech engine has answered yet: the word comes from the online audio.
		PopupWindow popup = tapWord(reader, "looked", 0);
		row(popup, "look").findViewById(R.id.dictionary_dialog_play_btn).performClick();
		AppTestSupport.idleUntil("the online audio playing", () -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(DataSource.toDataSource(audio), players.get(0).getDataSource());
		popup.getContentView().findViewById(R.id.close_btn3).performClick();

		// The reader's speech engine reports success only here, with UK English available; from
		// then on the play button speaks through it.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		popup = tapWord(reader, "looked", 0);
		row(popup, "look").findViewById(R.id.dictionary_dialog_play_btn).performClick();
		assertEquals("look", shadowOf(tts).getLastSpokenText());
		popup.getContentView().findViewById(R.id.close_btn3).performClick();

		// With playOnTranslate on, tapping a word speaks it as the popup opens; the player count
		// staying at 1 shows no online audio was fetched.
		setPreference("playOnTranslate", true);
		tapWord(reader, "walked", 0);
		AppTestSupport.idleUntil("the word spoken at once", () -> "walked".equals(shadowOf(tts).getLastSpokenText()));
		assertEquals(1, players.size());
	}

	@Test
	public void selectionAndSentenceGoToTheTranslateAppOrItsInstallOffer() throws Exception {
		PageViewerActivity reader = open(longText());
		TextView page = page(reader);
		int start = offsetOf(page, "old house", 0);
		// The selection covers "old house", and the action mode uses the page's own selection
		// callback, so its menu holds the translate items.
		Selection.setSelection((Spannable) page.getText(), start, start + "old house".length());
		ActionMode mode = page.startActionMode(page.getCustomSelectionActionModeCallback(), ActionMode.TYPE_FLOATING);

		// Without the Translate app installed, the action shows an offer dialog, whose neutral
		// button opens the app's store listing.
		mode.getMenu().performIdentifierAction(R.id.google_translate, 0);
		AlertDialog offer = (AlertDialog) shadowOf(reader).getDialogById(26);
		assertTrue(offer.isShowing());
		AppTestSupport.clickButton(offer, AlertDialog.BUTTON_NEUTRAL);
		Intent market = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.google.android.apps.translate", market.getDataString());

		PackageInfo translate = new PackageInfo();
		translate.packageName = "com.google.android.apps.translate";
		// Once the package is installed, the same action sends the selection straight to the app.
		shadowOf(reader.getPackageManager()).installPackage(translate);
		mode.getMenu().performIdentifierAction(R.id.google_translate, 0);
		assertTranslateApp(reader, "old house");
		// This item sends the whole sentence that holds the selection instead of the selection
		// alone.
		mode.getMenu().performIdentifierAction(R.id.google_translate_s, 0);
		assertTranslateApp(reader, "The man walked to the old house.");
		mode.finish();

		PopupWindow popup = tapWord(reader, "looked", 0);
		// The popup's button sends the sentence of the tapped word and closes the popup.
		popup.getContentView().findViewById(R.id.google_translate_s3).performClick();
		assertTranslateApp(reader, "He looked for a book.");
		assertFalse(popup.isShowing());
	}

	static void assertTranslateApp(PageViewerActivity reader, String text) {
		// Each call checks the next started activity: a send to the Translate app with the text
		// and the English-to-Russian pair as extras.
		Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("com.google.android.apps.translate", intent.getComponent().getPackageName());
		assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("en", intent.getStringExtra("from"));
		assertEquals("ru", intent.getStringExtra("to"));
	}
}
