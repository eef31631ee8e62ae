/*
 * Robolectric tests that drive EnReaderActivity through signing in, failing or skipping sign-in,
 * the help and like pages, and a missing book. Each test starts the app through AppTestSupport,
 * acts on views, menus or activity results, then idles the main looper before checking prefs,
 * toasts, visibility and the ACRA log. The stubserver Account fields are static and reachable from
 * both the test and the server threads, so they are cleared before every test and read afterwards
 * to see what the backend received.
 */
package com.garvevio.enreaderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.garvevio.enreaderfree.R;
import com.garvevio.enreaderpro.history.BookHistoryEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Account;

@RunWith(AppTestRunner.class)
public class AccountAndHelpTest {

	/**
	 * The same application instance the activities use, so its prefs and history are exactly what
	 * the app reads and writes.
	 */
	private final EnReaderApplication app = (EnReaderApplication) RuntimeEnvironment.getApplication();

	@Before
	public void noAccountReceived() {
		// These static fields outlive a test because AppTestRunner leaves stubserver classes to
		// the system class loader; clearing them stops an earlier test's update from passing this
		// test's asserts.
		Account.lastAccountEmail = null;
		Account.lastAccountId = null;
	}

	@Test
	public void signInStoresTheAccountAndSendsItsUpdate() throws Exception {
		// A fresh install with the dictionary loaded but no account and no history entry, so the
		// sign-in panel shows while the skip button stays gone.
		EnReaderActivity home = AppTestSupport.startWithDictionary().get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.signInBtnPanel).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.sign_in_skip_btn).getVisibility());

		home.findViewById(R.id.sign_in_button).performClick();
		// receiveResult below hands the result back under this same request and its code.
		ShadowActivity.IntentForResult signIn = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(10, signIn.requestCode);
		// The "email" and "id" extras are what the activity stores as the account.
		shadowOf(home).receiveResult(signIn.intent, Activity.RESULT_OK,
				new Intent().putExtra("email", "reader@example.com").putExtra("id", "104857600123"));
		// Runs the posted work that saves the account, hides the panel and shows the toast before
		// the asserts read them.
		AppTestSupport.idle();
		assertEquals("reader@example.com", app.getPrefs().getAccountEmail());
		assertEquals("104857600123", app.getPrefs().getAccountId());
		assertEquals(View.GONE, home.findViewById(R.id.signInBtnPanel).getVisibility());
		assertEquals(home.getString(R.string.toast_signin_success), ShadowToast.getTextOfLatestToast());

		// The backend accepts only an update with the account's valid token.
		AppTestSupport.idleUntil("the account update", app::isAccountUpdated);
		assertEquals("reader@example.com", Account.lastAccountEmail);
		assertEquals("104857600123", Account.lastAccountId);
	}

	@Test
	public void signedInStartSendsTheAccountUpdate() throws Exception {
		// With the account stored before the start, the start itself sends the update and no
		// sign-in result is needed.
		app.getPrefs().setAccount("reader@example.com", "104857600123");
		EnReaderActivity home = AppTestSupport.startApp().get();
		AppTestSupport.idleUntil("the account update", app::isAccountUpdated);
		assertEquals("104857600123", Account.lastAccountId);
		assertEquals(View.GONE, home.findViewById(R.id.signInBtnPanel).getVisibility());
	}

	@Test
	public void failedSignInOrSkipGoesOnToTheRecentBook() throws Exception {
		// The history entry records page 0 and the file's current length; history matches a book
		// by its size, so the length must be taken after the write.
		File book = new File(Environment.getExternalStorageDirectory(), "walk.txt");
		Files.write(book.toPath(), "The man walked to the old house.\n".getBytes(StandardCharsets.UTF_8));
		app.getHistory().addEntry(new BookHistoryEntry(book.getPath(), 0, book.length()));
		EnReaderActivity home = AppTestSupport.startWithDictionary().get();

		View skip = home.findViewById(R.id.sign_in_skip_btn);
		assertEquals(View.VISIBLE, skip.getVisibility());
		skip.performClick();
		// The skip starts the reader on the recent book; waitForReader builds it from the intent
		// the home screen started.
		PageViewerActivity reader = AppTestSupport.waitForReader(home).get();
		String text = ((TextView) reader.findViewById(R.id.textView1)).getText().toString();
		// trim allows for the tab that txt lines ending with a full stop get at the start of a
		// page.
		assertTrue(text, text.trim().startsWith("The man walked"));

		home.findViewById(R.id.sign_in_button).performClick();
		// RESULT_CANCELED with no data is how a failed sign-in arrives.
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		AppTestSupport.idle();
		assertEquals(home.getString(R.string.toast_signin_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(app.getPrefs().hasAccount());
		assertEquals(View.VISIBLE, home.findViewById(R.id.signInBtnPanel).getVisibility());
		// Even after a failed sign-in the home screen goes on and starts the reader for the recent
		// book.
		AppTestSupport.waitForReader(home);
	}

	@Test
	public void helpMenuShowsTheHelpPageWithTheVersion() throws Exception {
		EnReaderActivity home = homeWithoutFullDictionary(LanguageOption.DE);

		shadowOf(home).clickMenuItem(R.id.help);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());
		// Robolectric records started activities without launching them, so the help activity is
		// built here from the recorded intent.
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
		WebView page = help.findViewById(R.id.help_view);
		String url = shadowOf(page).getLastLoadedUrl();
		assertEquals("file:///android_asset/help/help.html", url);
		String html;
		// Reads the bundled page to check that it has the version and googlePlay elements that the
		// script fills after loading.
		try (InputStream in = help.getAssets().open("help/help.html")) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(html.contains("id=\"version\"") && html.contains("id=\"googlePlay\""));

		// The web engine's part: the page has loaded.
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
		// After onPageFinished the activity loads a javascript: URL, which becomes the last loaded
		// URL, and it sets the version text.
		String script = shadowOf(page).getLastLoadedUrl();
		assertTrue(script, script.startsWith("javascript:")
				&& script.contains("getElementById('version').innerText = '1.0 FREE'"));
	}

	@Test
	public void likeAndHelpPagesFollowTheRussianChoice() throws Exception {
		EnReaderActivity home = homeWithoutFullDictionary(LanguageOption.RU);

		shadowOf(home).clickMenuItem(R.id.like);
		Intent like = shadowOf(home).getNextStartedActivity();
		assertEquals(LikeActivity.class.getName(), like.getComponent().getClassName());
		// Resolving the intent checks that the manifest declares LikeActivity, not only that the
		// intent names it.
		assertNotNull(app.getPackageManager().resolveActivity(like, 0));
		WebView likePage = Robolectric.buildActivity(LikeActivity.class, like).setup().get().findViewById(R.id.like_view);
		// The Russian choice selects the Russian phone page.
		assertEquals("http://www.appsite.example/like_ru_phone.html", shadowOf(likePage).getLastLoadedUrl());

		shadowOf(home).clickMenuItem(R.id.help);
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		WebView helpPage = help.findViewById(R.id.help_view);
		shadowOf(helpPage).getWebViewClient().onPageFinished(helpPage, shadowOf(helpPage).getLastLoadedUrl());
		// With Russian chosen, the help script also shows the suggestions element.
		assertTrue(shadowOf(helpPage).getLastLoadedUrl().contains("getElementById('suggestions').style.display = 'block'"));
	}

	@Test
	public void missingBookIsReportedWithItsLabel() throws Exception {
		EnReaderActivity home = homeWithoutFullDictionary(LanguageOption.RU);

		shadowOf(home).clickMenuItem(R.id.open_book);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		String missing = new File(Environment.getExternalStorageDirectory(), "gone.txt").getPath();
		// RESULT_PATH and RESULT_TYPE are the extras the chooser returns; the path points at a
		// file that was never written.
		shadowOf(home).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra("RESULT_PATH", missing).putExtra("RESULT_TYPE", "RESULT_TYPE_FILE"));
		AppTestSupport.waitForAlert(home.getString(R.string.dialog_file_not_found));
		// The failure goes to the ACRA log with its label 48 and the FileNotFoundException
		// attached.
		assertTrue(ShadowLog.getLogsForTag("ACRA").stream().anyMatch(item -> item.msg.contains("ExceptionLabel=48")
				&& item.throwable instanceof FileNotFoundException));
	}

	/** A first start in the given language, the full dictionary's offer declined. */
	private static EnReaderActivity homeWithoutFullDictionary(LanguageOption language) throws Exception {
		// Cancelling the dictionary offer leaves a started app with only the bundled dictionary
		// and no full-dictionary download running.
		EnReaderActivity home = AppTestSupport.startApp().get();
		AppTestSupport.pickLanguage(language);
		AppTestSupport.waitForAlert(home.getString(R.string.dialog_need_dictionary)).cancel();
		AppTestSupport.idle();
		return home;
	}
}
