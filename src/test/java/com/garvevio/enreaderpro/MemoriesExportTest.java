/*
 * Tests MemoriesActivity's exports over words saved through AppTestSupport.openMemories: file
 * exports in four layouts, export to the AnkiDroid API with its install, API and permission
 * checks, and a set created through stubserver.Quizlet after an OAuth-style redirect.
 * memoriesWithChecked ticks rows; export clicks a menu item, waits for the done dialog naming the
 * file and returns the file's text. AddContentApi and Quizlet keep static lists, so the tests
 * compare only what was added after a recorded size.
 */
package com.garvevio.enreaderpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ListView;

import com.ichi2.anki.api.AddContentApi;
import com.garvevio.enreaderfree.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.Quizlet;

@RunWith(AppTestRunner.class)
public class MemoriesExportTest {

	/** Opens memories over three saved words and checks the given rows (sorted: book, house, walk). */
	private static MemoriesActivity memoriesWithChecked(String houseTranslation, int... positions) throws Exception {
		// The list is sorted by word, so positions 0, 1 and 2 are book, house and walk.
		MemoriesActivity memories = AppTestSupport.openMemories("walk", "идти", "house", houseTranslation, "book", "книга").get();
		ListView list = (ListView) memories.findViewById(android.R.id.list);
		for (int position : positions) {
			((CheckBox) list.getChildAt(position).findViewById(R.id.memo_line_checkbox)).performClick();
		}
		return memories;
	}

	/** Exports through the menu item, waits for the result dialog naming the file and reads the file. */
	private static String export(MemoriesActivity memories, int item, int doneMessage, File file) throws Exception {
		shadowOf(memories).clickMenuItem(item);
		// The managed dialog 102 is a ProgressDialog shown while the export runs.
		assertTrue(shadowOf(memories).getDialogById(102) instanceof ProgressDialog);
		// The done message is formatted with the file's path, so the wait also checks where the
		// file went.
		AlertDialog done = AppTestSupport.waitForAlert(memories.getString(doneMessage, file.getPath()));
		AppTestSupport.clickButton(done, DialogInterface.BUTTON_POSITIVE);
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static MemoriesActivity quizletRedirect(String query) {
		// A redirect with its query is built straight into the activity, as the browser's return
		// to the app would start it.
		Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("englishbooksreader://quizlet_after_auth?" + query));
		return Robolectric.buildActivity(MemoriesActivity.class, redirect).setup().get();
	}

	@Test
	public void exportsCheckedEntriesToEachFileFormat() throws Exception {
		MemoriesActivity memories = memoriesWithChecked("дом, здание", 0, 1);
		// Without mounted storage the files go to the app's own folder, else to the storage's root.
		String[] states = {Environment.MEDIA_UNMOUNTED, Environment.MEDIA_MOUNTED};
		// Folders pair with states by index: unmounted writes to the app's private EnglishReader
		// folder, mounted to the storage root.
		File[] folders = {memories.getDir("EnglishReader", Context.MODE_PRIVATE), Environment.getExternalStorageDirectory()};
		for (int i = 0; i < states.length; i++) {
			ShadowEnvironment.setExternalStorageState(states[i]);
			// Every field is quoted, so the comma in the translation stays inside one field; walk,
			// left unchecked, is absent.
			assertEquals("\"book\",\"книга\"\n\"house\",\"дом, здание\"\n",
					export(memories, R.id.export_memories_csv, R.string.dialog_export_done, new File(folders[i], "englishreader_memories.csv")));
			assertEquals("book - книга\nhouse - дом, здание\n",
					export(memories, R.id.export_memories_txt, R.string.dialog_export_done, new File(folders[i], "englishreader_memories.txt")));
			assertEquals("\"book\",\"книга\"\n\"house\",\"дом, здание\"\n",
					export(memories, R.id.export_memories_anymemo, R.string.dialog_anymemo_export_done, new File(folders[i], "englishreader_to_anymemo.csv")));
			// This layout separates word and translation with a tab.
			assertEquals("book\tкнига\nhouse\tдом, здание\n",
					export(memories, R.id.export_memories_longoquiz, R.string.dialog_lingoquiz_export_done, new File(folders[i], "englishreader_to_lingoquiz.csv")));
		}
		// A folder standing where the file goes: the export says it failed.
		File blocked = new File(folders[1], "englishreader_memories.txt");
		// The first pass's file is deleted and a directory made in its place, so opening the file
		// for writing fails.
		assertTrue(blocked.delete() && blocked.mkdir());
		shadowOf(memories).clickMenuItem(R.id.export_memories_txt);
		AppTestSupport.waitForAlert(memories.getString(R.string.dialog_export_failed));
	}

	@Test
	public void csvKeepsSeparatorsQuotesAndDashesInsideTheTranslation() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MemoriesActivity memories = memoriesWithChecked("\"дом\" - здание, жильё", 1);
		// Quotes inside a field are doubled and the field is wrapped in quotes: the translation
		// with "дом" in quotes is written with ""дом"", and the dash and comma are kept as they
		// are.
		assertEquals("\"house\",\"\"\"дом\"\" - здание, жильё\"\n",
				export(memories, R.id.export_memories_csv, R.string.dialog_export_done,
						new File(Environment.getExternalStorageDirectory(), "englishreader_memories.csv")));
	}

	@Test
	public void ankiExportOffersInstallThenNeedsApiAndPermission() throws Exception {
		MemoriesActivity memories = memoriesWithChecked("дом", 0, 1);
		shadowOf(memories).clickMenuItem(R.id.export_memories_anki);
		AlertDialog install = AppTestSupport.waitForAlert(memories.getString(R.string.dialog_need_install_anki));
		AppTestSupport.clickButton(install, DialogInterface.BUTTON_POSITIVE);
		// The positive button opens the store's page for the com.ichi2.anki package.
		assertEquals("market://details?id=com.ichi2.anki", shadowOf(memories).getNextStartedActivity().getDataString());

		// Installed without the API (no content provider).
		PackageInfo anki = new PackageInfo();
		anki.packageName = "com.ichi2.anki";
		// A package with no providers counts as installed without the API.
		shadowOf(memories.getPackageManager()).installPackage(anki);
		shadowOf(memories).clickMenuItem(R.id.export_memories_anki);
		AppTestSupport.clickButton(AppTestSupport.waitForAlert(memories.getString(R.string.dialog_anki_no_api)), DialogInterface.BUTTON_POSITIVE);

		ProviderInfo api = new ProviderInfo();
		api.packageName = anki.packageName;
		api.name = "com.ichi2.anki.ApiProvider";
		api.authority = "com.ichi2.anki.api";
		anki.providers = new ProviderInfo[] {api};
		shadowOf(memories.getPackageManager()).installPackage(anki);
		shadowOf(memories).clickMenuItem(R.id.export_memories_anki);
		ShadowActivity.PermissionsRequest request = shadowOf(memories).getLastRequestedPermission();
		// Request code 0 is passed back below with the grant.
		assertEquals(0, request.requestCode);
		// Android asks the user only for a permission that the manifest declares.
		assertTrue(Arrays.asList(memories.getPackageManager().getPackageInfo(memories.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions).contains(request.requestedPermissions[0]));
		int before = AddContentApi.notes.size();
		shadowOf(memories.getApplication()).grantPermissions(request.requestedPermissions);
		// Robolectric does not deliver the grant by itself, so the result is passed in by hand
		// after granting.
		memories.onRequestPermissionsResult(0, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		AppTestSupport.waitForAlert(memories.getString(R.string.dialog_export_default_done));
		// The notes list is static, so only entries added after before belong to this export.
		List<AddContentApi.Note> notes = AddContentApi.notes.subList(before, AddContentApi.notes.size());
		assertEquals(2, notes.size());
		assertArrayEquals(new String[] {"book", "книга"}, notes.get(0).fields);
		assertArrayEquals(new String[] {"house", "дом"}, notes.get(1).fields);
		// Both notes go to a deck named English Books Reader.
		assertEquals("English Books Reader", AddContentApi.decks.get(notes.get(1).deckId));
	}

	@Test
	public void quizletExportAuthorizesThenCreatesSetOnRedirect() throws Exception {
		MemoriesActivity memories = memoriesWithChecked("дом", 0, 1);
		shadowOf(memories).clickMenuItem(R.id.export_memories_quizlet);
		Intent browser = shadowOf(memories).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The authorization URL carries the app's scheme as redirect_uri, which brings the browser
		// back to MemoriesActivity.
		assertEquals("englishbooksreader://quizlet_after_auth", browser.getData().getQueryParameter("redirect_uri"));

		Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("englishbooksreader://quizlet_after_auth?code=ok-1&state=export"));
		// The manifest must route the redirect's scheme and host to MemoriesActivity.
		assertEquals(MemoriesActivity.class.getName(), memories.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
		MemoriesActivity back = Robolectric.buildActivity(MemoriesActivity.class, redirect).setup().get();
		// The done message starts with the count of exported words, here 2.
		AppTestSupport.waitForAlert("2" + back.getString(R.string.dialog_quizlet_export_done));
		// sets is static, so the newest set is the one this export created.
		Quizlet.StudySet set = Quizlet.sets.get(Quizlet.sets.size() - 1);
		assertEquals("English Books Reader", set.title);
		assertEquals("ru", set.langDefinitions);
		assertEquals(List.of("book", "house"), set.terms);
		assertEquals(List.of("книга", "дом"), set.definitions);
	}

	@Test
	public void quizletFailuresCreateNoSet() throws Exception {
		MemoriesActivity memories = memoriesWithChecked("дом", 0);
		shadowOf(memories).clickMenuItem(R.id.export_memories_quizlet);
		int before = Quizlet.sets.size();
		// A bad code gets a 400 with error and error_description; the app reads no body but a
		// 200's, so the generic failure text shows.
		quizletRedirect("code=bad-1&state=export");
		AppTestSupport.waitForAlert(memories.getString(R.string.dialog_quizlet_export_failed));
		// A refused authorization comes back without a code: nothing is exported.
		MemoriesActivity refused = quizletRedirect("error=access_denied&state=export");
		AppTestSupport.idle();
		// The managed dialog 106 is never created, and the set count below is unchanged.
		assertNull(shadowOf(refused).getDialogById(106));
		assertEquals(before, Quizlet.sets.size());
	}
}
