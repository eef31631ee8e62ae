/*
 * Runs the app's home screen and its startup sequence. onCreate loads the preferences, reader and
 * history from the application, then resumeStartup checks language, dictionary and account state;
 * it either opens a book or shows a dialog, and that dialog's buttons call resumeStartup again.
 * Books load on a worker thread through BookFileLoader, whose main-thread handler opens
 * PageViewerActivity on success or shows an error dialog. Library books and dictionaries download
 * through BookDownloadTask, and DownloadResultHandler passes each outcome to onBookDownloaded or
 * onDictionaryDownloaded, which move to the next mirror on failure. The fields filePath,
 * bookDownloadTask, readerTask and workerThread are shared by these flows, so only one download
 * and one load are tracked at a time.
 */
package com.garvevio.enreaderpro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.garvevio.enreaderfree.R;
import com.garvevio.enreaderpro.history.BookHistoryEntry;
import com.garvevio.enreaderpro.history.BookHistoryStore;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.acra.ACRA;

public class EnReaderActivity extends BaseActivity {

	/**
	 * Shared reader taken from the application; it is reinitialized with the current display
	 * metrics before every open and after a version upgrade.
	 */
	private com.garvevio.enreaderpro.pagination.BookReader bookReader;
	/**
	 * Set by downloadLibraryBook; onBookDownloaded asks it for the next mirror after a failed
	 * download.
	 */
	private ExternalBookStore bookSource = null;
	/**
	 * Only one download task is tracked: starting a book or dictionary download cancels the one
	 * held here.
	 */
	private BookDownloadTask bookDownloadTask = null;
	/**
	 * Created per language by startDictionaryDownload; onDictionaryDownloaded asks it for the next
	 * mirror.
	 */
	private DictionaryStore dictionarySource = null;
	private BookHistoryStore history;
	/**
	 * Opened in resumeStartup only to probe dictionary content and closed there again; onDestroy
	 * closes it once more if it was ever set.
	 */
	private com.garvevio.enreaderpro.storage.WordStore wordStore = null;
	private AppPreferences appPreferences;
	/**
	 * Name of the book being opened, set by openBookFile before dialog 1 is built, because that
	 * dialog's style and message depend on it.
	 */
	private String fileName = null;
	/**
	 * Download target, shared by book and dictionary downloads; the dictionary import reads it and
	 * then deletes the file, so it must not change between the dictionary download and the end of
	 * that import.
	 */
	private String filePath = null;
	/**
	 * Set once the dictionary prompt has been shown; from then on the rating dialog is skipped for
	 * this activity.
	 */
	private boolean dictionaryPrompted = false;
	private PowerManager powerManager = null;
	/**
	 * Passed to requestIdToken when the sign-in options are built.
	 */
	private static String googleClientId = "YOUR_CLIENT_ID.apps.googleusercontent.com";

	/**
	 * Lays out the screen, takes shared objects from the application and applies the saved
	 * language before any dialog text is built.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home);

		setupMenuButton();

		EnReaderApplication application = ((EnReaderApplication) this.getApplication());
		appPreferences = application.getPrefs();
		bookReader = application.getBookReader();
		history = application.getHistory();

		LanguageOption languageOption = appPreferences.getLanguage();
		if (languageOption != null) {
			setAppLocale(getApplicationContext(), languageOption.getLocale());
		}

		// The audio mode is set to the same value on every launch.
		appPreferences.setAudioMode("audio-1");
		// When the installed version code is higher than the stored one, the reader is set up and
		// its saved book info is cleared. The stored code is updated right after, so this runs
		// once per upgrade.
		if (getVersionCode() > appPreferences.getLastVersionCode()) {
			bookReader.initialize(getApplicationContext(),
					com.garvevio.enreaderpro.pagination.BookReader.getDisplayMetrics(this),
					getResources(), getActionBarHeight());
			bookReader.clearSavedBookInfo();
		}

		appPreferences.setLastVersionCode(getVersionCode());
		// Wake locks for loading, importing and downloading all come from this manager, so it must
		// be set before resumeStartup runs.
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// Without an account the checks run without opening a book, and the sign-in panel is
		// shown; its buttons resume startup. A signed-in user gets the one pass that may open one.
		if(!appPreferences.hasAccount()) {
			resumeStartup(true, false);
			setupSignIn();
		} else {
			resumeStartup(true, true);
		}
	}

	/**
	 * Runs the startup checks in order and stops at the first one that needs the user. With no
	 * language it shows the language list (25). With no words at all it loads dictionaries in the
	 * background. With words but no translated phrases, and checkDictionary true, it shows the
	 * download prompt (21). Otherwise it opens a book if openBook is true. Example: cancelling
	 * dialog 21 calls resumeStartup(false, false), which skips the prompt and opens nothing.
	 */
	private void resumeStartup(boolean checkDictionary, boolean openBook) {
		try {
			// The account is sent again on each pass until the application's flag records that the
			// server accepted it.
			if(appPreferences.hasAccount() && !((EnReaderApplication)getApplication()).isAccountUpdated()) {
				sendAccountUpdate();
			}
			// A store is opened only for the probes below. Translated phrases imply a dictionary,
			// so hasWords is asked only when phrases are missing.
			wordStore = new com.garvevio.enreaderpro.storage.WordStore(getApplicationContext(),
					getApplicationContext().getAssets(), dictionaryDialog);
			boolean phraseDatabaseExists = wordStore.hasTranslatedWords();
			boolean hasDictionary = false;
			if (!phraseDatabaseExists) {
				hasDictionary = wordStore.hasWords();
			} else {
				hasDictionary = true;
			}
			// Closed before any dialog or thread starts, because the background loaders open their
			// own store.
			wordStore.close();

			// check if at least one book is loaded
			boolean hasHistory = history.getRecentEntries().size() > 0;
			// The skip link is shown only when the history has a book to return to.
			findViewById(R.id.sign_in_skip_btn).setVisibility(hasHistory ? View.VISIBLE : View.GONE);

			if (appPreferences.getLanguage() == null) {
				showDialog(25);
			} else if (!hasDictionary) {
				loadDictionariesInBackground(openBook);
			} else if (checkDictionary && !phraseDatabaseExists) {
				dictionaryPrompted = true;
				showDialog(21);
			} else {
				// A book passed in the launching intent comes before the history and is not
				// counted as a start for the rating prompt.
				if (getIntent().getDataString() != null && openBook) {
					openBookFile(getIntent().getData().getPath());
				} else if (hasHistory && openBook) {
					// ask for a rating on the first launch and on every 100th launch
					appPreferences.incrementStartCount();
					// Example: with start counts 1, 100 or 200 and no rating given yet, the flag
					// is set; a count of 50 leaves it unchanged. The flag is cleared only when
					// dialog 18 is actually shown.
					if (!appPreferences.isRated()
							&& (appPreferences.getStartCount() == 1
							|| (appPreferences.getStartCount() % 100 == 0 && appPreferences.getStartCount() != 0)))
					{
						appPreferences.setAskForRating(true);
					}

					// When the rating dialog is shown, opening the book is left to that dialog's
					// buttons and cancel listener.
					if (appPreferences.shouldAskForRating() && isNetworkAvailable() && !dictionaryPrompted) {
						appPreferences.setAskForRating(false);
						showDialog(18);
					} else {
						openFirstBookIfAny();
					}
				}
			}
		} catch (Exception e) {
			// Any failure is logged and the probe store is closed; startup stops there and the
			// screen stays as it is.
			ErrorLogger.logError("45", e);
			if (wordStore != null) {
				wordStore.close();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the home layout's view tree before the probe store is closed.
		recycleViewTree(findViewById(R.id.homeLayout));

		if (wordStore != null) {
			wordStore.close();
		}
	}

	/**
	 * Loads the dictionaries for the chosen language on a worker thread while dialog 4 is shown.
	 * The message is sent from finally, so the dialog is removed and the startup checks rerun
	 * whether or not the load succeeded.
	 */
	private void loadDictionariesInBackground(final boolean openBook) {
		showDialog(4);

		new Thread(new Runnable() {

			// The handler is created when the Runnable is built on the main thread, so
			// handleMessage runs on the main looper and may touch dialogs.
			private Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					removeDialog(4);
					resumeStartup(true, openBook);
				}
			};

			@Override
			public void run() {
				PowerManager.WakeLock wakelock = null;
				com.garvevio.enreaderpro.storage.WordStore database = null;
				try {
					// Keeps the device awake during the long load; finally releases it on every
					// path.
					wakelock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Wakelock 1");
					wakelock.acquire();

					database = new com.garvevio.enreaderpro.storage.WordStore(getApplicationContext(),
							getApplicationContext().getAssets(), dictionaryDialog);
					database.loadDictionaries(appPreferences.getLanguage());
				} catch (Exception e) {
					ErrorLogger.logError("46", e);
				} finally {
					if (wakelock != null) {
						wakelock.release();
					}
					if (database != null) {
						database.close();
					}
					handler.sendEmptyMessage(0);
				}
			}

		}).start();
	}

	private void openFirstBookIfAny() {
		if (history.getRecentEntries().size() > 0) {
			openMostRecentBook();
		}
	}

	/**
	 * The on-screen menu button opens the same options menu as the hardware key.
	 */
	private void setupMenuButton() {
		Button button = (Button) findViewById(R.id.menu_button);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				openOptionsMenu();
			}
		});

	}

	/**
	 * Imports the downloaded gzip word file at filePath on a worker thread. The main-thread
	 * handler then deletes that file, removes dialog 4 and reruns startup with checkDictionary
	 * false, so the download prompt is not shown again.
	 */
	private void importDictionaryInBackground(final boolean openBook) {
		showDialog(4);

		new Thread(new Runnable() {

			private Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					DictionaryStore.deleteFile(filePath);
					removeDialog(4);
					resumeStartup(false, openBook);
				}
			};

			@Override
			public void run() {
				com.garvevio.enreaderpro.storage.WordStore database = null;
				PowerManager.WakeLock wakelock = null;
				try {
					wakelock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Wakelock 2");
					wakelock.acquire();

					database = new com.garvevio.enreaderpro.storage.WordStore(getApplicationContext(),
							getApplicationContext().getAssets(), dictionaryDialog);
					// filePath still holds the dictionary download target here, because nothing
					// else starts a download while dialog 4 is up.
					database.importWordsFromGzip(filePath);
				} catch (Exception e) {
					ErrorLogger.logError("47", e);
				} finally {
					if (wakelock != null) {
						wakelock.release();
					}
					if (database != null) {
						database.close();
					}
					handler.sendEmptyMessage(0);
				}
			}

		}).start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// Both install entries start the dictionary download, then fall through to the default
		// handling.
		case R.id.install_dict:
		case R.id.install_dict2:
			installDictionary();
			result = super.onOptionsItemSelected(item);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The locale is applied again so the inflated menu titles use the chosen language.
		LanguageOption languageOption = appPreferences.getLanguage();
		if (languageOption != null) {
			setAppLocale(getApplicationContext(), languageOption.getLocale());
		}

		getMenuInflater().inflate(R.menu.options_menu_home, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hides the first menu item when isDictionaryInstalled() returns true.
		if (isDictionaryInstalled())
			menu.getItem(0).setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	private void openReaderIfLoaded() {
		// The reader opens only for the current loader, and only after its handler marked it
		// finished; a cancelled or failed load leaves finished false.
		if (readerTask != null && readerTask.isFinished()) {
			openPageViewer();
		}
	}

	private void openPageViewer() {
		Intent i = new Intent(getApplicationContext(), PageViewerActivity.class);
		// Request code 6 routes the reader's return to onActivityResult.
		startActivityForResult(i, 6);
	}

	/**
	 * Codes 1 and 6 carry a book chosen elsewhere in the RESULT_TYPE and RESULT_PATH extras. Code
	 * 6 can instead ask for a dictionary install. If the reader returns without RESULT_OK, this
	 * activity finishes as well. Code 7 thanks the user and reopens the latest book. Code 10
	 * carries the Google sign-in result.
	 */
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 1) {
			if (resultCode == RESULT_OK && intent.getStringExtra("RESULT_PATH") != null) {
				openFromIntent(intent);
			}
		} else if (requestCode == 6) {
			if (resultCode == RESULT_OK) {
				if (intent.hasExtra("ACTIVITY_RESULT_INSTALL_DICT")) {
					installDictionary();
				} else if (intent.getStringExtra("RESULT_PATH") != null) {
					openFromIntent(intent);
				}
			} else {
				finish();
			}
		} else if (requestCode == 7) {
			showShortToast(getResources().getString(R.string.toast_thanks));
			openMostRecentBook();
		} else if(requestCode == 10) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
			handleSignInResult(result);
		}
	}

	private void installDictionary() {
		// Dialog 19 must exist before the download starts, because setDownloadProgress writes to
		// downloadDialog.
		showDialog(19);
		// Shows the download dialog, then starts the dictionary download.
		startDictionaryDownload();
	}

	private void openFromIntent(Intent intent) {
		// A local file is opened directly, and a library entry is downloaded under "/library2/"
		// first. Any other type throws. A missing RESULT_TYPE extra also throws, from the equals
		// call on null.
		if (intent.getStringExtra("RESULT_TYPE").equals("RESULT_TYPE_FILE")) {
			openBookFile(intent.getStringExtra("RESULT_PATH"));
		} else if (intent.getStringExtra("RESULT_TYPE").equals("RESULT_TYPE_LIB")) {
			downloadLibraryBook("/library2/" + intent.getStringExtra("RESULT_PATH"));
		} else {
			throw new RuntimeException();
		}
	}

	/**
	 * The activity creates each dialog by id and keeps it until removeDialog. That is why the
	 * handlers remove their own dialogs: the next showDialog then rebuilds the dialog with current
	 * values such as fileName.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {

		case 1:
			progressDialog = new ProgressDialog(this);
			// FB2 books, plain or zipped, get a spinner that cannot be cancelled; other formats
			// get a cancelable percentage bar. Example: "a.fb2.zip" matches the second test and
			// gets the spinner.
			if (fileName.endsWith(".fb2") || fileName.endsWith(".fb2.zip")) {
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
			} else {
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setProgress(0);
				progressDialog.setCancelable(true);
			}
			String message = String.format(getResources().getString(R.string.dialog_progress_open), fileName);

			progressDialog.setMessage(message);
			// Cancel acts only while the loader thread is alive. cancelBookLoading sets the
			// loader's cancelled flag, so a later success message from that loader does not open
			// the reader.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (workerThread != null && workerThread.isAlive()) {
						cancelBookLoading();
						removeDialog(1);
						showLongToast(getResources().getString(R.string.toast_user_cancelled));
					}
				}
			});
			dialog = progressDialog;
			break;

		// Dialogs 14 to 17 are the errors raised by BookFileLoader's handler: out of memory, file
		// not found, invalid format and I/O failure. Each one only closes itself.
		case 14:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_title_app_error)
					.setMessage(R.string.dialog_no_memory)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(14);
								}
							}).create();
			break;

		case 15:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_title_app_error)
					.setMessage(R.string.dialog_file_not_found)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(15);
								}
							}).create();
			break;

		case 16:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_title_app_error)
					.setMessage(R.string.dialog_invalid_file_format)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(16);
								}
							}).create();
			break;

		case 17:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_title_app_error)
					.setMessage(R.string.dialog_file_io_error)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(17);
								}
							}).create();
			break;

		case 18:
			// Accepting marks the app as rated and opens the store. Declining or cancelling falls
			// back to the latest book.
			dialog = new AlertDialog.Builder(this)
					.setMessage(buildRatingMessage())
					.setPositiveButton(
							R.string.button_dialog_estimate_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(18);
									appPreferences.setRated();
									openAppStore();
								}
							})
					.setNegativeButton(
							R.string.button_dialog_estimate_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(18);
									// Declining or cancelling the rating opens the most recent
									// book, without counting the launch again.
									openFirstBookIfAny();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							openFirstBookIfAny();
						}
					}).create();
			break;

		case 19:
			// Shared by book and dictionary downloads. It cannot be cancelled, so it closes only
			// through the download callbacks or when a download cannot start.
			downloadDialog = new ProgressDialog(this);
			downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downloadDialog.setProgress(0);
			downloadDialog.setCancelable(false);
			downloadDialog.setMessage(getResources().getString(
					R.string.dialog_download));
			dialog = downloadDialog;
			break;

		case 21:
			// Confirming closes this prompt and starts the install. Cancelling reruns startup with
			// no prompt and no book.
			dialog = new AlertDialog.Builder(this)
					.setMessage(
							getResources().getString(
									R.string.dialog_need_dictionary))
					.setPositiveButton(R.string.button_dialog_download,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(21);
									installDictionary();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							resumeStartup(false, false);
						}
					}).create();
			break;

		case 22:
			// Shown when there is no network. OK retries the whole install, which checks the
			// network again; the other exits rerun startup without a prompt or a book.
			dialog = new AlertDialog.Builder(this)
					.setMessage(
							getResources().getString(
									R.string.dialog_no_connection))
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(22);
									installDictionary();
								}
							})
					.setNegativeButton(R.string.button_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(22);
									resumeStartup(false, false);
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							resumeStartup(false, false);
						}
					}).create();
			break;

		case 23:
			// Shown after every dictionary mirror has failed; both ways out resume startup without
			// a prompt.
			dialog = new AlertDialog.Builder(this)
					.setMessage(
							getResources().getString(
									R.string.dialog_server_not_available))
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(23);
									resumeStartup(false, false);
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							resumeStartup(false, false);
						}
					}).create();
			break;

		case 25:
			// The list follows the enum's declaration order, so the clicked index maps straight
			// back to ops[which]. The dialog cannot be dismissed without a choice, and startup
			// then reruns with openBook false.
			List<CharSequence> languages = new ArrayList<CharSequence>();
			final LanguageOption[] ops = LanguageOption.values();
			for (LanguageOption option : ops) {
				languages.add(option.getDisplayName());
			}
			final CharSequence[] languagesArr = languages
					.toArray(new CharSequence[languages.size()]);

			dialog = new AlertDialog.Builder(this)
					.setCancelable(false)
					.setItems(languagesArr,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(25);
									appPreferences
											.setLanguage(ops[which]);
									setAppLocale(
											getApplicationContext(),
											ops[which]
													.getLocale());
									resumeStartup(true, false);
								}
							}).create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Clears the go-to-page cache and resets the reader for the current display before each load.
	 * fileName must be set before showDialog(1), because building the dialog formats it into the
	 * message.
	 */
	protected void openBookFile(String filePath) {
		GoToPageActivity.clearCache();
		bookReader.initialize(getApplicationContext(),
				com.garvevio.enreaderpro.pagination.BookReader.getDisplayMetrics(this), getResources(),
				getActionBarHeight());

		File file = new File(filePath);
		fileName = file.getName();
		showDialog(1);
		startFileLoading(filePath);
	}

	/**
	 * Takes the entry at index 0 of the recent entries, the same list the other history checks
	 * use.
	 */
	protected void openMostRecentBook() {
		if (history.getRecentEntries().size() > 0) {
			openBookFile(history.getRecentEntries().get(0).getFile());
		}
	}

	/**
	 * Replaces the tracked loader and thread. The loader reports progress into progressDialog, so
	 * dialog 1 must already exist.
	 */
	protected void startFileLoading(String filePath) {
		readerTask = new BookFileLoader(filePath);
		workerThread = new Thread(readerTask);
		workerThread.start();
	}

	/**
	 * Sets the cancel flag and stops the reader before interrupting the thread. Clearing both
	 * fields stops openReaderIfLoaded from acting on this load. The cancel listener calls it only
	 * while the thread is alive.
	 */
	protected void cancelBookLoading() {
		readerTask.cancel();
		workerThread.interrupt();
		readerTask = null;
		workerThread = null;
	}

	private void downloadLibraryBook(String bookPath) {
		showDialog(19);
		String bookUrl = bookPath;
		// The path given is passed to ExternalBookStore, which builds the download URL and keeps
		// the mirror list.
		bookSource = new ExternalBookStore(bookUrl, getApplicationContext());
		downloadBookFile();
	}

	private void downloadBookFile() {
		boolean lockAcquired = false;
		PowerManager.WakeLock wakelock = null;
		try {
			// The lock is held only while the task is set up. execute returns at once, so the lock
			// is released before the download itself finishes.
			wakelock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Wakelock 4");
			wakelock.acquire();
			lockAcquired = true;
			if (bookDownloadTask != null) {
				bookDownloadTask.cancel(true);
			}
			// Each attempt, including each mirror retry, recomputes filePath, which
			// onBookDownloaded later opens.
			filePath = bookSource.getBookDirectory(getApplicationContext());
			// an already complete file is opened without downloading it again
			if (!BookFileChecker.isFileComplete(filePath)) {
				bookDownloadTask = new BookDownloadTask(this, filePath,
						DownloadType.BOOK);
				bookDownloadTask.execute(bookSource.buildUrl());
			} else {
				onBookDownloaded(true);
			}
		} catch (FileNotFoundException e) {
			ErrorLogger.logError("54", e);
			removeDialog(19);

			if (bookSource != null) {
				bookSource = null;
			}
			if (bookDownloadTask != null) {
				bookDownloadTask = null;
			}
		} finally {
			if (lockAcquired) {
				wakelock.release();
			}
		}
	}

	/**
	 * On failure the next mirror is tried until bookSource has none left; the progress dialog then
	 * closes with no further message.
	 */
	public void onBookDownloaded(boolean success) {
		if (success) {
			removeDialog(19);
			openBookFile(filePath);
		} else {
			if (bookSource.nextMirror()) {
				downloadBookFile();
			} else {
				removeDialog(19);
			}
		}
	}

	/**
	 * openBook is passed on to the import and from there to resumeStartup; DownloadResultHandler
	 * always passes false. On failure each mirror is tried in turn, then dialog 23 reports that
	 * the server is unavailable.
	 */
	public void onDictionaryDownloaded(boolean success, boolean openBook) {
		if (success) {
			removeDialog(19);
			importDictionaryInBackground(openBook);
		} else {
			if (dictionarySource.nextMirror()) {
				executeDictionaryDownload();
			} else {
				removeDialog(19);
				showDialog(23);
			}
		}
	}

	private String buildRatingMessage() {
		return getResources().getString(R.string.dialog_estimate_1)
				+ lineSeparator
				+ getResources().getString(R.string.dialog_estimate_2);
	}

	/**
	 * what = 1 is the failure code DownloadResultHandler understands; the URL travels in the
	 * bundle for the error report.
	 */
	private static Message createUrlMessage(String url) {
		Message message = Message.obtain();
		message.what = 1;
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		message.setData(bundle);
		return message;
	}

	/**
	 * Delivers download outcomes on the main thread: 0 means success and 1 means failure. It holds
	 * the activity weakly, so messages are dropped once the activity has been collected. Failures
	 * are first reported through ACRA with the URL as custom data, and any exception while
	 * reporting is ignored so the mirror fallback still runs.
	 */
	private static class DownloadResultHandler extends Handler {
		WeakReference<EnReaderActivity> activityRef = null;
		private final DownloadType downloadType;

		DownloadResultHandler(EnReaderActivity activity, DownloadType downloadType) {
			this.downloadType = downloadType;
			activityRef = new WeakReference<EnReaderActivity>(activity);
		}
		@Override
		public void handleMessage(Message message) {
			EnReaderActivity activity = activityRef.get();
			if (activity != null) {
				if (message.what == 0) {
					if (downloadType.equals(DownloadType.BOOK)) {
						activity.onBookDownloaded(true);
					} else if (downloadType
									.equals(DownloadType.DICTIONARY)) {
						activity.onDictionaryDownloaded(true, false);
					}
				} else if (message.what == 1) {
					try {
						ACRA.getErrorReporter().putCustomData(
								"errorMessage",
								String.format(
										"Server connection error (%s)",
										message.getData()
												.getString("url")));
						ACRA.getErrorReporter().handleException(null);
					} catch (Exception e) {
					}
					if (downloadType.equals(DownloadType.BOOK)) {
						activity.onBookDownloaded(false);
					} else if (downloadType
									.equals(DownloadType.DICTIONARY)) {
						activity.onDictionaryDownloaded(false, false);
					}
				}
			}
		}
	}
	
	/**
	 * Called from the download thread with a percentage from 0 to 100. downloadDialog must already
	 * exist, which is why dialog 19 is shown before every download starts.
	 */
	public void setDownloadProgress(int progress) {
		downloadDialog.setProgress(progress);
	}

	private enum DownloadType {

		BOOK, DICTIONARY;
	}

	/**
	 * Downloads one URL to targetPath on a background thread and reports the outcome through
	 * DownloadResultHandler rather than onPostExecute. That handler is created in the constructor,
	 * which runs on the main thread.
	 */
	private class BookDownloadTask extends AsyncTask<String, Integer, String> {

		private final DownloadType downloadType;
		private final String targetPath;
		private final WeakReference<EnReaderActivity> activityRef;
		private final Handler resultHandler;

		public BookDownloadTask(EnReaderActivity activity, String targetPath,
				DownloadType downloadType) {
			super();
			this.targetPath = targetPath;
			this.downloadType = downloadType;
			this.resultHandler = new DownloadResultHandler(EnReaderActivity.this, downloadType);
			activityRef = new WeakReference<EnReaderActivity>(activity);
		}

		@Override
		protected String doInBackground(String... sUrl) {
			InputStream input = null;
			OutputStream output = null;
			EnReaderActivity activity = activityRef.get();
			try {
				URL url = new URL(sUrl[0]);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestProperty("Accept-Encoding", "gzip");
				connection.connect();

				// Rejects the response before anything is written when any of these hold: no
				// content type; a dictionary whose type lacks "zip"; a book whose type has neither
				// "epub" nor "zip"; an unknown length; a status other than 200; a final URL that
				// differs from the requested one after a redirect. Each is reported as a failure
				// with the URL, so the next mirror is tried.
				if (connection.getContentType() == null
						|| (downloadType == DownloadType.DICTIONARY && !connection
								.getContentType().contains("zip"))
						|| (downloadType == DownloadType.BOOK && !connection
								.getContentType().contains("epub") && !connection
								.getContentType().contains("zip")) || connection.getContentLength() == -1
						|| connection.getResponseCode() != HttpURLConnection.HTTP_OK || !url
						.toString().equals(connection.getURL().toString())) {
					resultHandler.sendMessage(createUrlMessage(url.toString()));
					return null;
				}
				int fileLength = connection.getContentLength();
				input = new BufferedInputStream(connection.getInputStream());
				output = new FileOutputStream(targetPath);
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					// The percentage is computed in long, so large files cannot overflow. Example:
					// 256000 of 512000 bytes gives 25600000 / 512000 = 50.
					activity.setDownloadProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
				resultHandler.sendEmptyMessage(0);
			} catch (IOException e) {
				ErrorLogger.logError("55", e);
				// I/O failures are sent without a URL bundle and lead to the same mirror fallback.
				resultHandler.sendEmptyMessage(1);
			} finally {
				try {
					if (output != null) {
						output.flush();
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (IOException ie) {
					ErrorLogger.logError("56", ie);
				}
			}
			return null;
		}

	}

	/**
	 * Without network, the download dialog closes and dialog 22 offers a retry.
	 */
	public void startDictionaryDownload() {
		if (isNetworkAvailable()) {
			dictionarySource = new DictionaryStore(getApplicationContext(),
					appPreferences.getLanguage());
			executeDictionaryDownload();
		} else {
			removeDialog(19);
			showDialog(22);
		}
	}

	/**
	 * Unlike book downloads, no check is made for an already complete file, so a retry always
	 * downloads again. filePath is recomputed for each mirror.
	 */
	private void executeDictionaryDownload() {
		try {
			if (bookDownloadTask != null) {
				bookDownloadTask.cancel(true);
			}
			filePath = dictionarySource.getBookDirectory(getApplicationContext());
			bookDownloadTask = new BookDownloadTask(this, filePath,
					DownloadType.DICTIONARY);
			bookDownloadTask.execute(dictionarySource.buildUrl());
		} catch (FileNotFoundException e) {
			ErrorLogger.logError("57", e);
			removeDialog(19);

			if (dictionarySource != null) {
				dictionarySource = null;
			}
			if (bookDownloadTask != null) {
				bookDownloadTask = null;
			}

		}
	}

	/**
	 * Builds a GoogleApiClient that asks for email, ID token and ID, plus the Drive API. The panel
	 * is hidden while it is wired up and shown at the end. The skip link resumes startup with book
	 * opening but without the dictionary prompt.
	 */
	private void setupSignIn() {
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
				GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestIdToken(googleClientId)
				.requestId()
				.build();

		final GoogleApiClient client = new GoogleApiClient.Builder(this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.addApi(Drive.API)
				.build();
		client.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(ConnectionResult connectionResult) {
				showLongToast("connection error");
			}
		});

		View signInBtnPanel = findViewById(R.id.signInBtnPanel);
		signInBtnPanel.setVisibility(View.GONE);

		SignInButton signInButton = (SignInButton)findViewById(R.id.sign_in_button);
		signInButton.setSize(SignInButton.SIZE_WIDE);
		signInButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startSignInIntent(client);
			}
		});

		SpannableString ss = new SpannableString(getResources().getString(R.string.skipBtn));
		// The whole skip text is underlined and drawn in black by MyClickableSpan.
		ss.setSpan(new MyClickableSpan(), 0, ss.length(), 0);

		TextView textView = (TextView)findViewById(R.id.sign_in_skip_btn);
		textView.setText(ss);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resumeStartup(false, true);
			}
		});

		signInBtnPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * An underline span that forces the text colour to black.
	 */
	private static class MyClickableSpan extends UnderlineSpan {
		@Override
		public void updateDrawState(TextPaint tp) {
			super.updateDrawState(tp);
			tp.setColor(Color.BLACK);
		}
	}

	private void startSignInIntent(GoogleApiClient client) {
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(client);
		// Request code 10 sends the outcome to handleSignInResult through onActivityResult.
		startActivityForResult(signInIntent, 10);
	}

	/**
	 * Both outcomes rerun the full startup with book opening. Only a success stores the email and
	 * ID and hides the panel, so after a failure the sign-in panel stays visible.
	 */
	private void handleSignInResult(GoogleSignInResult result) {
		if (result.isSuccess()) {
			// Signed in successfully
			GoogleSignInAccount account = result.getSignInAccount();
			appPreferences.setAccount(account.getEmail(), account.getId());

			hideSignInPanel();
			showLongToast(getResources().getString(R.string.toast_signin_success));
			resumeStartup(true, true);
		} else {
			showLongToast(getResources().getString(R.string.toast_signin_failed));
			resumeStartup(true, true);
		}
	}

	private void hideSignInPanel() {
		View signInBtnPanel = findViewById(R.id.signInBtnPanel);
		signInBtnPanel.setVisibility(View.GONE);
	}

	/**
	 * Builds the form query and runs AccountUpdateTask from a new thread. Failures while building
	 * the query, such as hashing or encoding errors, are logged from inside that thread.
	 */
	private void sendAccountUpdate() {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						AccountUpdateTask accountUpdateTask = new AccountUpdateTask(buildAccountParams());
						accountUpdateTask.execute();
					} catch (Exception e) {
						ErrorLogger.logError("61", e);
					}
				}
			}).start();
		} catch (Exception ex) {
			ErrorLogger.logError("62", ex);
		}
	}

	/**
	 * reqToken is the MD5 hex of the account ID plus a fixed suffix, cut to the 20 characters from
	 * index 1 to 20. The field "a" is "p" when the package name contains "pro" and "f" otherwise.
	 */
	private String buildAccountParams() throws UnsupportedEncodingException, NoSuchAlgorithmException {
		String token = appPreferences.getAccountId() + "YOUR_TOKEN_SALT";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("accEmail", appPreferences.getAccountEmail()));
		params.add(new BasicNameValuePair("accId", appPreferences.getAccountId()));
		params.add(new BasicNameValuePair("reqToken", RequestEncoder.md5Hex(token).substring(1, 21)));
		params.add(new BasicNameValuePair("a", getPackageName().contains("pro") ? "p" : "f"));
		String query = RequestEncoder.buildQueryString(params);
		return query;
	}

	/**
	 * POSTs the account form to the server. Only a 200 response with a known type and length sets
	 * the application's accountUpdated flag; any other outcome is logged, and the next
	 * resumeStartup sends the account again.
	 */
	private class AccountUpdateTask extends AsyncTask<String, Integer, String> {

		private final String postData;

		public AccountUpdateTask(String postData) {
			super();
			this.postData = postData;
		}

		@SuppressLint("NewApi")
		protected String doInBackground(String... sUrl) {
			HttpsURLConnection connection = null;
			try {
				URL url = new URL("https://app-backend.example/acc_update.php");
				String query = postData;
				connection = (HttpsURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				connection.setRequestProperty("Content-Length", Integer.toString(query.getBytes().length));
				// The body is written and closed before connect() and the response checks below.
				try (OutputStream os = connection.getOutputStream();
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"))) {
					writer.write(query);
					writer.flush();
				}
				connection.connect();
				if (connection.getContentType() == null
						|| connection.getContentLength() == -1
						|| connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					ErrorLogger.logError("64", new Exception("Server acc connection error"));
					return null;
				}
				EnReaderApplication app = (EnReaderApplication)getApplication();
				app.setAccountUpdated(true);
			} catch (Exception e) {
				ErrorLogger.logError("63", e);
			} finally {
				if(connection != null) {
					try {connection.disconnect();} catch (Exception e) {}
				}
			}
			return null;
		}

	}

	/**
	 * Loads one book on workerThread. Its handler, created while the loader is built on the main
	 * thread, maps message 0 to opening the reader and messages 1 to 4 to error dialogs 16, 14, 15
	 * and 17.
	 */
	protected class BookFileLoader implements Runnable {

		private String path = null;
		private boolean cancelled = false;
		private boolean finished = false;

		private Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					removeDialog(1);
					// A success after cancel is dropped, but error codes still show their dialog.
					// Vibration is on unless the preference turns it off.
					if (!cancelled && msg.what == 0) {
						finished = true;
						if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
								.getBoolean("vibrateOnBookOpen", true)) {
							vibrate();
						}
						openReaderIfLoaded();
					} else if (msg.what == 1) {
						showDialog(16);
					} else if (msg.what == 2) {
						showDialog(14);
					} else if (msg.what == 3) {
						showDialog(15);
					} else if (msg.what == 4) {
						showDialog(17);
					}
				} catch (Exception e) {
					ErrorLogger.logError("53", e);
				}
			}
		};

		public BookFileLoader(String path) {
			this.path = path;
		}

		@Override
		public void run() {
			// Each run starts unfinished; only the handler sets finished, on the main thread.
			finished = false;
			PowerManager.WakeLock wakelock = null;
			try {
				// A history entry for this path means the book reopens at its saved page; a new
				// book loads from the start and is not added to the history here.
				BookHistoryEntry entry = history.findEntry(path);
				wakelock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Wakelock 3");
				wakelock.acquire();
				if (entry != null) {
					// a book from the history is reopened at its saved position
					bookReader.loadFileAtPageWithDialog(path, entry.getPage(), progressDialog);
					// Checked before addEntry, so a cancelled reopen leaves the history order
					// unchanged. An interruption sends no message, since the cancel path already
					// removed dialog 1.
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}
					history.addEntry(entry);
				} else {
					bookReader.loadFileWithDialog(path, progressDialog);
				}
				handler.sendEmptyMessage(0);
			} catch (FileNotFoundException e) {
				ErrorLogger.logError("48", e);
				handler.sendEmptyMessage(3);
			} catch (IOException e) {
				ErrorLogger.logError("49", e);
				handler.sendEmptyMessage(4);
			} catch (com.garvevio.enreaderpro.book.BookException e) {
				ErrorLogger.logError("50", e);
				handler.sendEmptyMessage(1);
			} catch (OutOfMemoryError e) {
				ErrorLogger.logError("51", e);
				handler.sendEmptyMessage(2);
			} catch (InterruptedException e) {
				ErrorLogger.logError("52", e);
			} finally {
				// Released on every path, including OutOfMemoryError and interruption.
				if (wakelock != null) {
					wakelock.release();
				}
			}
		}

		/**
		 * The flag stops the handler from opening the reader. bookReader is told to stop loading.
		 */
		public void cancel() {
			cancelled = true;
			bookReader.cancel();
		}

		/**
		 * Read by openReaderIfLoaded on the main thread after the handler has set it.
		 */
		public boolean isFinished() {
			return finished;
		}
	}

}
