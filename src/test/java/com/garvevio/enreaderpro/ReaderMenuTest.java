/*
 * Drives the reader's options menu, dialogs, settings and Back key under Robolectric, and checks
 * what the page shows. Each test starts the home activity through AppTestSupport and writes the
 * same book with writeBook. It then opens the book in a PageViewerActivity and reads state from
 * the BookReader on the application object, from dialogs looked up by numeric id, and from shadows
 * of system services. Robolectric only records the activities the reader starts, so the tests
 * build them by hand from the recorded intent and pass their result back with receiveResult.
 */
package com.garvevio.enreaderpro;

import static com.garvevio.enreaderpro.AppTestSupport.pageNumber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvevio.enreaderfree.R;
import com.garvevio.enreaderpro.pagination.BookReader;
import com.garvevio.enreaderpro.pagination.PageSpan;
import com.garvevio.enreaderpro.storage.WordStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(AppTestRunner.class)
public class ReaderMenuTest {

	/**
	 * The book info message joins its lines with the platform separator, so the expected text is
	 * built with the same separator rather than a fixed "\n".
	 */
	private static final String NL = System.getProperty("line.separator");

	/** A book of many pages: sixty numbered sentences in one paragraph. */
	private static File writeBook() throws Exception {
		// Each line is 9 bytes of "Sentence ", the number, and 65 bytes of fixed text with its
		// newline. That makes 9 × 75 + 51 × 76 = 4551 ASCII bytes, enough for several pages at the
		// default text size.
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= 60; i++) {
			text.append("Sentence ").append(i).append(" tells how the man walked to the old house and looked for a book\n");
		}
		// Every call writes the same file name in external storage, so a later call replaces the
		// earlier book rather than adding a second one.
		File book = new File(Environment.getExternalStorageDirectory(), "long.txt");
		Files.write(book.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		return book;
	}

	/**
	 * The activity and the test share the one BookReader kept by EnReaderApplication. Page counts
	 * and page text read here are the ones the reader itself paginated.
	 */
	private static BookReader bookReader(Activity activity) {
		return ((EnReaderApplication) activity.getApplication()).getBookReader();
	}

	/**
	 * textView1 is the view holding the current page's text, so this is what the user sees.
	 */
	private static String pageText(PageViewerActivity reader) {
		return ((TextView) reader.findViewById(R.id.textView1)).getText().toString();
	}

	@Test
	public void goToPageJumpsToTheTappedRow() throws Exception {
		EnReaderActivity home = AppTestSupport.startWithDictionary().get();
		PageViewerActivity reader = AppTestSupport.openBook(home, writeBook().getPath()).get();
		BookReader bookReader = bookReader(reader);
		int pages = bookReader.getPageCount();
		// Picking the translation in the popup for the first "house" leaves a tip view with id txt
		// inside the text container. The next line checks that it exists before the page change.
		ReaderLookupTest.tapWord(reader, "house", 0).getContentView().findViewById(R.id.translation).performClick();
		assertNotNull(reader.findViewById(R.id.textViewContainer).findViewById(R.id.txt));

		// The menu item starts GoToPageActivity for a result with request code 3. Robolectric
		// records it without running it, so the next lines build the activity from that same
		// intent.
		shadowOf(reader).clickMenuItem(R.id.goto_page);
		ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
		assertEquals(GoToPageActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(3, started.requestCode);
		GoToPageActivity goTo = Robolectric.buildActivity(GoToPageActivity.class, started.intent).setup().get();
		ListView list = goTo.getListView();
		// The list has one row per page, so its count equals the BookReader's page count.
		assertEquals(pages, list.getAdapter().getCount());
		// Rows are zero-based: row 4 is page 5. It must show as "5/N", with
		// BookReader.getPageText(4) in textView1.
		shadowOf(list).performItemClick(4);
		assertTrue(goTo.isFinishing());

		// The result is delivered by hand. The jump happens in the reader's result handling, not
		// in GoToPageActivity.
		shadowOf(reader).receiveResult(started.intent, shadowOf(goTo).getResultCode(), shadowOf(goTo).getResultIntent());
		assertEquals("5/" + pages, pageNumber(reader));
		assertEquals(bookReader.getPageText(4), pageText(reader));
		// The tip from the earlier page is checked only after the looper idles. This implies its
		// removal is posted rather than done inside the result handler.
		AppTestSupport.idle();
		assertNull(reader.findViewById(R.id.textViewContainer).findViewById(R.id.txt));

		// Back from the list leaves the reader on its page.
		shadowOf(reader).clickMenuItem(R.id.goto_page);
		started = shadowOf(reader).getNextStartedActivityForResult();
		goTo = Robolectric.buildActivity(GoToPageActivity.class, started.intent).setup().get();
		// Back finishes the list without a picked row, and the result passed on must leave the
		// reader on page 5.
		goTo.onBackPressed();
		shadowOf(reader).receiveResult(started.intent, shadowOf(goTo).getResultCode(), shadowOf(goTo).getResultIntent());
		assertEquals("5/" + pages, pageNumber(reader));
	}

	@Test
	public void bookInfoShowsPathPageSizeAndEncoding() throws Exception {
		EnReaderActivity home = AppTestSupport.startWithDictionary().get();
		File book = writeBook();
		PageViewerActivity reader = AppTestSupport.openBook(home, book.getPath()).get();
		// Back closes the dialog, so it is built again with the page it is opened on.
		shadowOf(reader).clickMenuItem(R.id.book_info);
		// The book info dialog has id 2.
		shadowOf(reader).getDialogById(2).onBackPressed();
		AppTestSupport.idle();
		// After Back and idling, no dialog 2 exists at all. This is what forces the next menu
		// click to rebuild it with fresh text.
		assertNull(shadowOf(reader).getDialogById(2));
		// Moves to page 2, so the rebuilt dialog must report "Page: 2/N" rather than the page it
		// first showed.
		reader.findViewById(R.id.nextBtn).performClick();

		shadowOf(reader).clickMenuItem(R.id.book_info);
		AlertDialog info = (AlertDialog) shadowOf(reader).getDialogById(2);
		assertTrue(info.isShowing());
		String encoding;
		// The expected encoding is whatever name InputStreamReader reports for the JVM default
		// charset, so the test does not hard-code a charset name.
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(book))) {
			encoding = in.getEncoding();
		}
		// The size uses integer division, then ".0". For the 4551-byte book, 4551 / 1024 = 4, so
		// the line reads "Size: 4.0 Kb".
		assertEquals(book.getPath() + NL + NL
				+ "Page: 2/" + bookReader(reader).getPageCount() + NL
				+ "Size: " + (book.length() / 1024) + ".0 Kb" + NL
				+ "Encoding: " + encoding, shadowOf(info).getMessage().toString());
		// The positive button dismisses the dialog and also removes it, as the null check after it
		// shows.
		AppTestSupport.clickButton(info, DialogInterface.BUTTON_POSITIVE);
		assertNull(shadowOf(reader).getDialogById(2));
	}

	@Test
	public void settingsTakeEffectWhenTheReaderResumes() throws Exception {
		EnReaderActivity home = AppTestSupport.startWithDictionary().get();
		ActivityController<PageViewerActivity> controller = AppTestSupport.openBook(home, writeBook().getPath());
		PageViewerActivity reader = controller.get();
		BookReader bookReader = bookReader(reader);
		// Two taps on next leave the reader on page 3 (index 2) before the tip is made.
		reader.findViewById(R.id.nextBtn).performClick();
		reader.findViewById(R.id.nextBtn).performClick();
		ReaderLookupTest.tapWord(reader, "house", 0).getContentView().findViewById(R.id.translation).performClick();
		TextView tip = reader.findViewById(R.id.textViewContainer).findViewById(R.id.txt);
		// In day mode, the newest tip is drawn in red.
		assertEquals(Color.RED, tip.getCurrentTextColor());

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(reader);
		// Settings are written between pause and resume, so every change seen below must come from
		// the reader rereading preferences as it resumes.
		controller.pause();
		// Brightness is stored as a string; "3" becomes a window screenBrightness of 0.3.
		settings.edit().putBoolean("nightMode", true).putString("brightness", "3").putBoolean("highlightLatestTranslation", false).commit();
		controller.resume();
		assertEquals(R.drawable.nightmode_bg, shadowOf(reader.findViewById(R.id.pageViewerLayout).getBackground()).getCreatedFromResId());
		assertEquals(Color.parseColor("#e7e7e7"), ((TextView) reader.findViewById(R.id.textView1)).getCurrentTextColor());
		assertEquals(0.3f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		// With highlighting of the newest translation off, the existing tip loses its red in night
		// mode and shows white.
		assertEquals(Color.WHITE, tip.getCurrentTextColor());

		int pages = bookReader.getPageCount();
		// The character offset where the current page starts is kept, so that position can be
		// checked after repagination.
		int start = bookReader.getBookInfo().getPage(bookReader.getCurrentPage()).getStart();
		controller.pause();
		// A larger text size must repaginate: the page count grows, and textView1 takes the new
		// size.
		settings.edit().putString("bookTextSize", "28").commit();
		controller.resume();
		// Dialog 3 stays up while the book repaginates, so its absence marks the end of the work.
		AppTestSupport.idleUntil("the repagination", () -> shadowOf(reader).getDialogById(3) == null);
		assertEquals(28f, ((TextView) reader.findViewById(R.id.textView1)).getTextSize(), 0.01f);
		assertTrue(bookReader.getPageCount() > pages);
		PageSpan page = bookReader.getBookInfo().getPage(bookReader.getCurrentPage());
		// The reader keeps its place: the new current page holds the old page's first character.
		// For example, an old start of 1200 needs new start ≤ 1200 < new end.
		assertTrue(page.getStart() <= start && start < page.getEnd());
		assertEquals((bookReader.getCurrentPage() + 1) + "/" + bookReader.getPageCount(), pageNumber(reader));
		assertEquals(bookReader.getPageText(bookReader.getCurrentPage()), pageText(reader));
	}

	@Test
	public void vibratesOnBookOpenUnlessTurnedOff() throws Exception {
		EnReaderActivity home = AppTestSupport.startWithDictionary().get();
		File book = writeBook();
		Vibrator vibrator = (Vibrator) home.getSystemService(Context.VIBRATOR_SERVICE);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(home);
		// The preference is set before the book is opened, because the vibration happens while the
		// reader starts.
		settings.edit().putBoolean("vibrateOnBookOpen", false).commit();
		AppTestSupport.openBook(home, book.getPath());
		// The shadow reports the duration of the last vibration; 0 means none happened.
		assertEquals(0, shadowOf(vibrator).getMilliseconds());

		// Removing the key makes the reader use its default. The 100 ms vibration that follows
		// shows the default is on.
		settings.edit().remove("vibrateOnBookOpen").commit();
		AppTestSupport.openBook(home, book.getPath());
		assertEquals(100, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void settingsMenuOpensThePreferences() throws Exception {
		EnReaderActivity home = AppTestSupport.startWithDictionary().get();
		PageViewerActivity reader = AppTestSupport.openBook(home, writeBook().getPath()).get();
		shadowOf(reader).clickMenuItem(R.id.settings);
		// Settings are started with a plain startActivity, not for a result, so
		// getNextStartedActivity is used here.
		Intent started = shadowOf(reader).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), started.getComponent().getClassName());
		// The preference activity is built from the recorded intent, so its screen is the one the
		// menu would open.
		PreferenceScreen screen = Robolectric.buildActivity(PreferencesActivity.class, started).setup().get().getPreferenceScreen();
		List<String> keys = new ArrayList<String>();
		// Only the screen's direct children are read, in their order on the screen. The list below
		// fixes both the keys and their order.
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			keys.add(screen.getPreference(i).getKey());
		}
		assertEquals(List.of("bookTextSize", "brightness", "nightMode", "vibrateOnBookOpen", "removeTranslationsOnPageChange",
				"saveSelectedTranslationToMemories", "highlightLatestTranslation", "playOnTranslate"), keys);
	}

	@Test
	public void dictionaryTipComesBackUntilDontShowAgainIsChecked() throws Exception {
		EnReaderActivity home = AppTestSupport.startWithDictionary().get();
		String path = writeBook().getPath();
		PageViewerActivity reader = AppTestSupport.openBook(home, path).get();
		// The dictionary tip is dialog 10, shown as soon as a book opens.
		AlertDialog tip = (AlertDialog) shadowOf(reader).getDialogById(10);
		assertTrue(tip.isShowing());
		assertEquals(reader.getString(R.string.dialog_dict_tip), shadowOf(tip).getMessage().toString());
		// Closing it without the check box keeps it on, so the next open shows it again.
		AppTestSupport.clickButton(tip, DialogInterface.BUTTON_POSITIVE);
		assertNull(shadowOf(reader).getDialogById(10));

		reader = AppTestSupport.openBook(home, path).get();
		tip = (AlertDialog) shadowOf(reader).getDialogById(10);
		assertTrue(tip.isShowing());
		// Once the check box is ticked and the dialog confirmed, a later open of any reader must
		// skip the tip. The choice outlives this activity.
		tip.findViewById(R.id.checkBox1).performClick();
		assertTrue(((CheckBox) tip.findViewById(R.id.checkBox1)).isChecked());
		AppTestSupport.clickButton(tip, DialogInterface.BUTTON_POSITIVE);

		reader = AppTestSupport.openBook(home, path).get();
		assertNull(shadowOf(reader).getDialogById(10));
	}

	@Test
	public void installDictionaryFromTheReaderHandsBackToHomeWhichDownloadsIt() throws Exception {
		// Starting without a dictionary and picking Russian brings up the need-dictionary alert.
		// Cancelling it leaves the app without the full dictionary, so menu item 0 (install) is
		// visible.
		EnReaderActivity home = AppTestSupport.startApp().get();
		AppTestSupport.pickLanguage(LanguageOption.RU);
		AppTestSupport.waitForAlert(home.getString(R.string.dialog_need_dictionary)).cancel();
		AppTestSupport.idle();
		// Invalidating and idling rebuilds the menu, so item 0's visibility reflects the current
		// dictionary state.
		home.invalidateOptionsMenu();
		AppTestSupport.idle();
		assertTrue(shadowOf(home).getOptionsMenu().getItem(0).isVisible());
		PageViewerActivity reader = AppTestSupport.openBook(home, writeBook().getPath()).get();
		// Opening the menu makes the reader build it, so getOptionsMenu has items to check.
		reader.openOptionsMenu();
		assertTrue(shadowOf(reader).getOptionsMenu().getItem(0).isVisible());

		// The reader does not download itself: it finishes with a result. Home receives it and
		// shows dialog 19.
		shadowOf(reader).clickMenuItem(R.id.install_dict2);
		assertTrue(reader.isFinishing());
		shadowOf(home).receiveResult(reader.getIntent(), shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
		assertTrue(shadowOf(home).getDialogById(19).isShowing());
		// Download and setup are done once both dialog 19 and dialog 4 on home are gone.
		AppTestSupport.idleUntil("the full dictionary", () -> shadowOf(home).getDialogById(19) == null
				&& shadowOf(home).getDialogById(4) == null);
		// The word store is opened directly to prove the full dictionary landed, then closed to
		// release it.
		WordStore store = new WordStore(home, home.getAssets());
		assertEquals("ходить пешком;гулять;прогулка", store.findWord("walk").getTranslation());
		store.close();

		home.invalidateOptionsMenu();
		AppTestSupport.idle();
		// With the full dictionary in place, the install item is hidden on home and in a newly
		// opened reader.
		assertFalse(shadowOf(home).getOptionsMenu().getItem(0).isVisible());
		reader = AppTestSupport.openBook(home, writeBook().getPath()).get();
		reader.openOptionsMenu();
		assertFalse(shadowOf(reader).getOptionsMenu().getItem(0).isVisible());
	}

	@Test
	public void backClosesTheNewestPopupThenMovesTheTaskBack() throws Exception {
		EnReaderActivity home = AppTestSupport.startWithDictionary().get();
		PageViewerActivity reader = AppTestSupport.openBook(home, writeBook().getPath()).get();
		// Two popups are open at once: the one for "book" is the newest.
		PopupWindow first = ReaderLookupTest.tapWord(reader, "house", 0);
		PopupWindow second = ReaderLookupTest.tapWord(reader, "book", 0);

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back is consumed while popups are open, and each press closes only the newest one.
		assertTrue(reader.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(second.isShowing());
		assertTrue(first.isShowing());
		reader.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(first.isShowing());
		// With the last popup gone, that press still did nothing beyond closing it.
		assertFalse(shadowOf(reader).isTaskMovedToBack());
		// With no popup left, Back sends the task to the background rather than finishing the
		// reader.
		reader.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(shadowOf(reader).isTaskMovedToBack());
		assertFalse(reader.isFinishing());
	}
}
