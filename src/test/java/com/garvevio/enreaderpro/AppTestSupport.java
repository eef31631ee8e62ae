/*
 * Static helpers that start the app as Android does, then act and wait the way a user would. idle
 * runs the main looper's queued messages, and idleUntil repeats that until a condition holds,
 * since background threads finish in real time. Every other helper is built on these two:
 * waitForAlert and pickLanguage poll for dialogs, waitForReader polls for the started reader
 * intent, and tapForPopup polls for a popup. startApp must come first, since it starts the stub
 * servers; startWithDictionary, openBook and openMemories all run through it.
 */
package com.garvevio.enreaderpro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.garvevio.enreaderpro.memories.BookInfo;
import com.garvevio.enreaderpro.storage.WordStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServers;

/**
 * The host's part in the tests: starts the app as Android does and waits for its background work.
 */
public class AppTestSupport {

	public static ActivityController<EnReaderActivity> startApp() throws Exception {
		// Servers come up before the activity, so its network calls at startup reach them.
		StubServers.start();
		ShadowLog.stream = System.out;
		// setup takes the activity through create, start, resume and visible.
		ActivityController<EnReaderActivity> controller = Robolectric.buildActivity(EnReaderActivity.class).setup();
		idle();
		return controller;
	}

	/** Runs what is posted to the main thread now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread's messages until the condition holds, or fails after 20 seconds. */
	public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
		// A wall-clock deadline, because downloads and imports run on real threads outside the
		// paused looper; each pass idles, checks, then sleeps 10 ms, so about 2000 passes fit in
		// 20 seconds.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				Dialog d = latestDialog();
				// The failure names the latest dialog's message, which usually shows where the app
				// stopped.
				fail("timed out waiting for " + what + "; latest dialog: " + (d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : d));
			}
			Thread.sleep(10);
		}
	}

	public static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Waits for a showing dialog whose message is the given string. */
	public static AlertDialog waitForAlert(final CharSequence message) throws InterruptedException {
		// String.valueOf turns a missing message into "null" rather than throwing, so the wait
		// keeps polling.
		idleUntil("dialog \"" + message + "\"", () -> latestDialog() instanceof AlertDialog && latestDialog().isShowing()
				&& message.toString().equals(String.valueOf(shadowOf((AlertDialog) latestDialog()).getMessage())));
		return (AlertDialog) latestDialog();
	}

	public static void clickButton(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	/** Picks a language in the first start's chooser (dialog 25). */
	public static void pickLanguage(LanguageOption language) throws InterruptedException {
		// The chooser is the alert that has a list of items rather than only a message.
		idleUntil("the language chooser", () -> latestDialog() instanceof AlertDialog && latestDialog().isShowing()
				&& shadowOf((AlertDialog) latestDialog()).getItems() != null);
		// Clicks by ordinal, so the order of LanguageOption's constants must match the order of
		// the chooser's list.
		shadowOf((AlertDialog) latestDialog()).clickOnItem(language.ordinal());
		idle();
	}

	/** From a fresh install: Russian, the bundled dictionary, then the full one from a mirror. */
	public static ActivityController<EnReaderActivity> startWithDictionary() throws Exception {
		ActivityController<EnReaderActivity> controller = startApp();
		pickLanguage(LanguageOption.RU);
		EnReaderActivity activity = controller.get();
		AlertDialog offer = waitForAlert(activity.getString(com.garvevio.enreaderfree.R.string.dialog_need_dictionary));
		clickButton(offer, DialogInterface.BUTTON_POSITIVE);
		// Robolectric's removeDialog forgets a managed dialog without dismissing it, so the
		// activity's managed dialogs tell when the download (19) and the import (4) are over.
		idleUntil("the full dictionary", () -> shadowOf(activity).getDialogById(19) == null
				&& shadowOf(activity).getDialogById(4) == null);
		return controller;
	}

	/**
	 * Opens a book as the user does: menu open_book starts the chooser, which returns the path;
	 * then waits for the reader the home screen starts and creates it.
	 */
	public static ActivityController<PageViewerActivity> openBook(EnReaderActivity home, String path) throws Exception {
		shadowOf(home).clickMenuItem(com.garvevio.enreaderfree.R.id.open_book);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		Intent picked = new Intent().putExtra("RESULT_PATH", path).putExtra("RESULT_TYPE", "RESULT_TYPE_FILE");
		shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, picked);
		return waitForReader(home);
	}

	/** Waits until the home screen starts the reader, then creates and shows it. */
	public static ActivityController<PageViewerActivity> waitForReader(EnReaderActivity home) throws InterruptedException {
		// A one-element array, because the lambda can only capture effectively final variables.
		// getNextStartedActivity takes each intent off the queue, so other activities started
		// meanwhile are passed over.
		final Intent[] started = new Intent[1];
		idleUntil("the reader", () -> {
			Intent next = shadowOf(home).getNextStartedActivity();
			if (next != null && next.getComponent().getClassName().equals(PageViewerActivity.class.getName())) {
				started[0] = next;
			}
			return started[0] != null;
		});
		// Robolectric does not launch started activities, so the reader is built from the captured
		// intent.
		return Robolectric.buildActivity(PageViewerActivity.class, started[0]).setup();
	}

	/** The reader's page number, "page/total". */
	public static String pageNumber(PageViewerActivity reader) {
		return ((TextView) reader.findViewById(com.garvevio.enreaderfree.R.id.pageView1)).getText().toString();
	}

	/** A finger's single tap on the character at offset of a laid out text view. */
	public static void tapText(TextView view, int offset) {
		// Past the double-tap timeout, so the tap is not taken as the second half of a double tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		Layout layout = view.getLayout();
		int line = layout.getLineForOffset(offset);
		// One pixel right of the character's leading edge, so the touch lands inside the character
		// and not on the boundary with the one before it.
		float x = layout.getPrimaryHorizontal(offset) + 1;
		// The middle of the line: a line from 0 to 20 pixels gives y = 10.
		float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
		long time = SystemClock.uptimeMillis();
		// Down and up at the same point, 50 ms apart, make a single tap rather than a long press
		// or a move.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps the text at offset until the page's lookup is ready and a new popup window shows. */
	public static PopupWindow tapForPopup(TextView view, int offset) throws InterruptedException {
		// Remembers the current popup, so one shown before this call is not mistaken for the new
		// one.
		PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		idleUntil("a popup for the tap at " + offset, () -> {
			// The view has no layout until it is laid out, and tapText would fail without one.
			if (view.getLayout() == null) {
				return false;
			}
			// Taps again on every pass, because taps made before the page's lookup is ready show
			// no popup.
			tapText(view, offset);
			PopupWindow latest = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			return latest != null && latest != before && latest.isShowing();
		});
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * Starts the app in Russian, saves the word/translation pairs to memories as the reader does,
	 * then opens memories from the home menu.
	 */
	public static ActivityController<MemoriesActivity> openMemories(String... wordsAndTranslations) throws Exception {
		EnReaderActivity home = startApp().get();
		pickLanguage(LanguageOption.RU);
		// Waits only until the dictionary offer shows and leaves it open; the memories are written
		// directly and do not need the dictionary.
		waitForAlert(home.getString(com.garvevio.enreaderfree.R.string.dialog_need_dictionary));
		// A WordStore of its own writes to the storage the memories screen reads, and it is closed
		// before that screen opens.
		WordStore store = new WordStore(home.getApplicationContext(), home.getAssets());
		// Arguments come in pairs, a word at the even index and its translation after it; an odd
		// count throws ArrayIndexOutOfBoundsException on the last word.
		for (int i = 0; i < wordsAndTranslations.length; i += 2) {
			BookInfo info = new BookInfo();
			// The entry carries the word as the title and the translation as the author.
			info.setTitle(wordsAndTranslations[i]);
			info.setAuthor(wordsAndTranslations[i + 1]);
			store.saveMemoryEntry(info);
		}
		store.close();
		shadowOf(home).clickMenuItem(com.garvevio.enreaderfree.R.id.bookmarks);
		// The intent started by the bookmarks menu item is built into the memories activity, then
		// idled so the list is filled.
		ActivityController<MemoriesActivity> memories = Robolectric.buildActivity(MemoriesActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		idle();
		return memories;
	}
}
