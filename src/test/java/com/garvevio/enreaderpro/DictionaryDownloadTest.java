/*
 * Tests the full dictionary's download from two mirrors served by stubserver.Mirror, whose static
 * downMirrors set makes a mirror refuse. The first test swaps the AsyncTask executor to count
 * downloads and bring both mirrors up when the second one starts. The second test removes the
 * network, then the mirrors, and checks that the home menu offers install_dict until an install
 * succeeds. Failed downloads are read from the ACRA log entries that carry no throwable.
 */
package com.garvevio.enreaderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garvevio.enreaderfree.R;
import com.garvevio.enreaderpro.storage.WordStore;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.Mirror;

@RunWith(AppTestRunner.class)
public class DictionaryDownloadTest {

	/**
	 * The two mirror hosts; each failed download's report names its host and the file path.
	 */
	private static final List<String> MIRRORS = List.of("site-one.example", "site-two.example");

	@After
	public void mirrorsUp() {
		// downMirrors is static and shared with server threads across tests, so each test leaves
		// every mirror up.
		Mirror.downMirrors.clear();
	}

	@Test
	public void mirrorTriedFirstDownTheOtherServes() throws Exception {
		// The app shuffles the mirrors, so both refuse until it starts its second download: the
		// one it tried first is the one down, whichever that is.
		Mirror.downMirrors.addAll(MIRRORS);
		AtomicInteger downloads = new AtomicInteger();
		// Each async task increments the counter and runs on a new thread; the second task clears
		// downMirrors before it runs, so that download finds both mirrors up.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			if (downloads.incrementAndGet() == 2) {
				Mirror.downMirrors.clear();
			}
			new Thread(task).start();
		});
		EnReaderActivity home = AppTestSupport.startWithDictionary().get();
		// Exactly two downloads: the first fails on a refused mirror and the second succeeds.
		assertEquals(2, downloads.get());
		// One failed download means one report without an exception.
		assertEquals(1, connectionErrors().size());
		WordStore store = new WordStore(home, home.getAssets());
		assertEquals("ходить пешком;гулять;прогулка", store.findWord("walk").getTranslation());
		store.close();
	}

	@Test
	public void withoutNetworkOrMirrorsTheMenuInstallsLater() throws Exception {
		EnReaderActivity home = AppTestSupport.startApp().get();
		AppTestSupport.pickLanguage(LanguageOption.RU);
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network reads as no connection; the original is kept to restore it later.
		shadowOf(cm).setActiveNetworkInfo(null);
		AppTestSupport.clickButton(AppTestSupport.waitForAlert(home.getString(R.string.dialog_need_dictionary)),
				DialogInterface.BUTTON_POSITIVE);
		// The negative button puts the install off and leaves the app without the full dictionary.
		AppTestSupport.clickButton(AppTestSupport.waitForAlert(home.getString(R.string.dialog_no_connection)),
				DialogInterface.BUTTON_NEGATIVE);

		shadowOf(cm).setActiveNetworkInfo(network);
		Mirror.downMirrors.addAll(MIRRORS);
		shadowOf(home).clickMenuItem(R.id.install_dict);
		AlertDialog down = AppTestSupport.waitForAlert(home.getString(R.string.dialog_server_not_available));
		String errors = String.join(" ", connectionErrors());
		// Both mirrors appear in the reports, so the app tried each before giving up; the closing
		// parenthesis ends each URL in the message.
		assertTrue(errors, errors.contains("site-one.example:80/dict2/ru.txt.gz?v=1)")
				&& errors.contains("site-two.example:80/dict2/ru.txt.gz?v=1)"));
		AppTestSupport.clickButton(down, DialogInterface.BUTTON_POSITIVE);
		// After every mirror fails, the menu keeps offering install_dict.
		assertTrue(installItemShown(home));

		Mirror.downMirrors.clear();
		shadowOf(home).clickMenuItem(R.id.install_dict);
		// The dictionary is installed once the download dialog 19 and the import dialog 4 are both
		// gone.
		AppTestSupport.idleUntil("the full dictionary", () -> shadowOf(home).getDialogById(19) == null
				&& shadowOf(home).getDialogById(4) == null);
		assertFalse(installItemShown(home));
	}

	/** The crash reporter's reports of failed downloads (the ones without an exception). */
	private static List<String> connectionErrors() {
		return ShadowLog.getLogsForTag("ACRA").stream().filter(item -> item.throwable == null)
				.map(item -> item.msg).collect(Collectors.toList());
	}

	/** Whether the home menu, as Android prepares it, shows install_dict. */
	private static boolean installItemShown(EnReaderActivity home) {
		// Invalidating makes Android prepare the menu again from the activity's current state, so
		// the item's visibility is up to date.
		home.invalidateOptionsMenu();
		AppTestSupport.idle();
		return shadowOf(home).getOptionsMenu().findItem(R.id.install_dict).isVisible();
	}
}
