/*
 * Builds a popup that shows dictionary results for a tapped word: word rows with split alternative
 * translations, phrase rows, an optional title, an error line and a loading state. While rows are
 * added, the widest row, including the padding and margins of every ancestor, is tracked in
 * maxWidth, and measureHeight totals the visible sections so the caller can size the popup. Word
 * rows play the word through a TextToSpeech engine if one was given, or else on a background
 * thread through SpeechPlayer, with a Handler on the UI thread updating the play button. Dismissal
 * interrupts any live playback threads and hands a translation, or a stored fallback, to the
 * DismissListener.
 */
package com.garvevio.enreaderpro.ui.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvevio.enreaderfree.R;
import com.garvevio.enreaderpro.audio.SpeechPlayer;
import com.garvevio.enreaderpro.ui.components.BookmarkButton;
import com.garvevio.enreaderpro.ui.components.BookmarkSmallButton;
import com.garvevio.enreaderpro.ui.components.GoogleTranslateSentenceButton;
import com.garvevio.enreaderpro.ui.components.PlayButton;

import java.util.ArrayList;

public class TranslatorWindow extends PopupWindow {

	protected View contentView = null;
	protected LinearLayout phrasesContainer = null;
	protected LinearLayout wordsContainer = null;
	protected RelativeLayout loader = null;
	protected TextView titleView = null;
	protected View errorContainer = null;
	protected TextView errorView = null;
	protected TextView licenseView = null;
	protected GoogleTranslateSentenceButton googleTranslateButton = null;
	protected DismissListener listener = null;
	/**
	 * Playback threads started from word rows; dismissWith interrupts each one still alive.
	 */
	protected ArrayList<Thread> threads = new ArrayList<Thread>();
	/**
	 * Three-state flag: null means connectivity is unknown and playback is still tried; only an
	 * explicit false blocks playback when no TextToSpeech engine is set.
	 */
	Boolean online = null;
	private boolean speechEnabled = true;
	final TextToSpeech speech;
	private int textSize = 12;
	/**
	 * Translation reported on dismiss when none is passed; set by addWordRow from a promoted match
	 * or from the first alternative.
	 */
	private String fallbackText = null;
	/**
	 * Largest total row width seen so far, in pixels; it only grows.
	 */
	private int maxWidth = 0;
	/**
	 * Both specs are UNSPECIFIED with size 0, so measuring with them yields each view's natural,
	 * unconstrained size.
	 */
	private final int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
			View.MeasureSpec.UNSPECIFIED);
	private final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
			View.MeasureSpec.UNSPECIFIED);
	final Context context;
	protected View scrollView;
	protected View divider;
	protected View rootView;

	public TranslatorWindow(Context context, TextToSpeech speech) {
		// Speech defaults to disabled on this path.
		this(context, false, speech);
	}

	public TranslatorWindow(Context context, boolean speechEnabled,
			TextToSpeech speech) {
		super(context);
		this.speechEnabled = speechEnabled;

		this.speech = speech;
		this.context = context;

		// Inflating into a fresh LinearLayout attaches the layout to it and returns that wrapper,
		// so dialogView is the wrapper and the inflated root gets LinearLayout margin params.
		dialogView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.dictionary_dialog, new LinearLayout(context));

		this.setContentView(dialogView);

		this.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.shadow));

		this.setAnimationStyle(R.style.PopupAnimation);

		// Must run after dialogView is assigned, because every lookup goes through it.
		bindViews();
	}

	private void bindViews() {
		Button button3 = (Button) dialogView.findViewById(R.id.close_btn3);
		button3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		contentView = (View) dialogView.findViewById(R.id.content);
		titleView = (TextView) dialogView.findViewById(R.id.dialog_title);
		phrasesContainer = (LinearLayout) dialogView
				.findViewById(R.id.phrases_list_container);

		wordsContainer = (LinearLayout) dialogView
				.findViewById(R.id.words_list_container);
		loader = (RelativeLayout) dialogView.findViewById(R.id.loader);
		errorContainer = dialogView.findViewById(R.id.dialog_error_container);
		errorView = (TextView) dialogView.findViewById(R.id.dialog_error);
		licenseView = (TextView) dialogView.findViewById(R.id.license_info);
		googleTranslateButton = (GoogleTranslateSentenceButton) dialogView
				.findViewById(R.id.google_translate_s3);

		scrollView = dialogView.findViewById(R.id.scrollable);
		divider = dialogView.findViewById(R.id.view1);
		rootView = dialogView.findViewById(R.id.dictionary_dialog_root);
	}

	private final View dialogView;

	@Override
	public void dismiss() {
		dismissWith(null);
	}

	/**
	 * A tapped translation row passes its own text; dismiss() passes null, which falls back to
	 * fallbackText when one exists.
	 */
	public void dismissWith(String translation) {
		// first let's stop playing

		for (int i = 0; i < threads.size(); i++) {
			if (threads.get(i) != null && threads.get(i).isAlive()) {
				threads.get(i).interrupt();
			}
		}

		if (translation == null && fallbackText != null) {
			translation = fallbackText;
		}

		// The listener is called without a null check, so setListener has to run before the window
		// is dismissed.
		listener.onDismiss(translation);

		super.dismiss();
	}

	public static interface DismissListener {
		public void onDismiss(String translation);
	}

	/**
	 * Computes the height by summing the padding and measured heights of the visible sections
	 * instead of measuring the whole tree, all with the caller's width spec. Sections marked GONE
	 * add nothing, so a loader-only window measures only the error and footer parts that are still
	 * visible.
	 */
	public int measureHeight(int widthMeasureSpec) {
		int height = 0;

		View scrollable = dialogView.findViewById(R.id.scrollable);
		View view1 = dialogView.findViewById(R.id.view1);
		View view2 = dialogView.findViewById(R.id.view2);
		View view3 = dialogView.findViewById(R.id.view3);
		View close_btn3 = dialogView.findViewById(R.id.close_btn3);

		if (view1.getVisibility() != View.GONE) {
			height += view1.getPaddingTop();
			height += view1.getPaddingBottom();

			// measure title

			if (titleView.getVisibility() != View.GONE) {
				titleView.measure(widthMeasureSpec, 10000);

				height += titleView.getMeasuredHeight();
			}

			// measure contents

			if (contentView.getVisibility() != View.GONE) {
				height += contentView.getPaddingTop();
				height += contentView.getPaddingBottom();

				height += scrollable.getPaddingTop();
				height += scrollable.getPaddingBottom();

				if (wordsContainer.getVisibility() != View.GONE) {
					wordsContainer.measure(widthMeasureSpec, 10000);

					height += wordsContainer.getMeasuredHeight();
				}

				if (phrasesContainer.getVisibility() != View.GONE) {
					phrasesContainer.measure(widthMeasureSpec, 10000);

					height += phrasesContainer.getMeasuredHeight();
				}
			}
		}

		if (errorContainer.getVisibility() != View.GONE) {
			height += errorContainer.getPaddingTop();

			height += errorContainer.getPaddingBottom();

			if (errorView.getVisibility() != View.GONE) {
				errorView.measure(widthMeasureSpec, 10000);

				height += errorView.getMeasuredHeight();
			}
		}

		if (view2.getVisibility() != View.GONE) {
			height += view2.getPaddingTop();
			height += view2.getPaddingBottom();

			if (licenseView.getVisibility() != View.GONE) {
				licenseView.measure(widthMeasureSpec, 10000);

				height += licenseView.getMeasuredHeight();
			}

			// The footer adds the license text, the translate button, the close button, the top
			// padding of view3 and the bottom padding of the dialog.
			googleTranslateButton.measure(widthMeasureSpec, 10000);

			height += googleTranslateButton.getMeasuredHeight();

			height += view3.getPaddingTop();
			height += dialogView.getPaddingBottom();

			close_btn3.measure(widthMeasureSpec, 10000);

			height += close_btn3.getMeasuredHeight();
		}

		return height;
	}

	public void addWord(final String word, String pronunciation,
			final String translation, final String fallbackText,
			final OnBookmarkListener onBookmarkListener) {
		addWordRow(word, pronunciation, translation, false, fallbackText,
				onBookmarkListener);
	}

	/**
	 * Inflates one word row and fills it, then adds it to wordsContainer, widens maxWidth and
	 * switches from the loader to the content. The fallbackText parameter shadows the field of the
	 * same name; only the field is read by dismissWith. textSize is applied here, so setTextSize
	 * must come before rows are added.
	 */
	public void addWordRow(final String word, String pronunciation,
			final String translation, boolean withLink, String fallbackText,
			final OnBookmarkListener onBookmarkListener) {

		// Both speech paths use this lowercased copy, while the row displays the word as given.
		final String lowerWord = word.toLowerCase();
		LayoutInflater vi = LayoutInflater.from(context);
		View v = vi.inflate(R.layout.dictionary_dialog_row, null);

		TextView fromStr = (TextView) v.findViewById(R.id.fromStr);
		TextView wordView = (TextView) v.findViewById(R.id.word);
		LinearLayout translations = (LinearLayout) v
				.findViewById(R.id.translationContainer);
		TextView pronView = (TextView) v.findViewById(R.id.pron);
		final BookmarkButton bookmarkButton = (BookmarkButton) v
				.findViewById(R.id.dictionary_dialog_bookmark_btn);
		final PlayButton playBtn = (PlayButton) v
				.findViewById(R.id.dictionary_dialog_play_btn);

		if (withLink) {
			fromStr.setVisibility(View.VISIBLE);
		}

		// The headword is scaled up from textSize: with the default of 12 it becomes round(16.8),
		// which is 17.
		wordView.setTextSize(Math.round(this.textSize * 1.4));

		wordView.setText(word);

		if (translation != null) {
			// Alternatives are separated by a semicolon and a space; entries that are empty after
			// trimming are skipped below.
			String[] alternatives = translation.split("; ");
			for (int i = 0; i < alternatives.length; i++) {
				alternatives[i] = alternatives[i].trim();
			}

			boolean first = true;

			// Example: translation "big; large" with fallbackText "large" splits to [big, large];
			// "big" doesn't match, so "large" is swapped to index 0 and true is returned.
			final boolean promoteMatch = promoteMatch(alternatives, fallbackText);

			if (promoteMatch) {
				// A promoted match overwrites any fallback stored by an earlier row, so the last
				// matching word wins.
				this.fallbackText = fallbackText;
			}

			if (this.fallbackText == null && alternatives.length > 0) {
				this.fallbackText = alternatives[0];
			}

			for (String a : alternatives) {
				if (a.length() == 0) {
					continue;
				}
				LinearLayout translationView = (LinearLayout) vi.inflate(
						R.layout.dictionary_dialog_translation, null);

				final TextView t1 = (TextView) translationView
						.findViewById(R.id.translation);

				BookmarkSmallButton bookmarkBtn2 = (BookmarkSmallButton) translationView
						.findViewById(R.id.dictionary_dialog_bookmark_btn);

				bookmarkBtn2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (onBookmarkListener != null)
							onBookmarkListener.onBookmark(word, t1.getText()
									.toString());
					}
				});

				t1.setTextSize(textSize);

				SpannableString spannableStr = new SpannableString(a);

				// Only the promoted first alternative gets the green underline; every other entry
				// gets a plain underline.
				if (promoteMatch && first) {
					spannableStr.setSpan(new MyClickableSpan(), 0,
							spannableStr.length(), 0);
				} else {
					spannableStr.setSpan(new UnderlineSpan(), 0,
							spannableStr.length(), 0);
				}

				t1.setText(spannableStr);

				t1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						TextView v2 = (TextView) v;
						dismissWith(v2.getText().toString());
					}
				});

				first = false;

				translations.addView(translationView);

				// The row's bookmark button width is added to each alternative's width, because
				// the two sit side by side.
				int innerWidth1 = measureWithMargins(bookmarkButton);

				updateMaxWidth(t1, innerWidth1);

			}

		}

		// Pronunciation is shown only on API levels above Gingerbread.
		if (pronunciation != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			pronView.setTextSize(textSize);

			pronView.setText("[" + pronunciation + "]");

			pronView.setVisibility(View.VISIBLE);
		}

		playBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AudioManager audioManager = (AudioManager) context
						.getSystemService(Context.AUDIO_SERVICE);

				int streamVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);

				// A muted music stream only triggers a warning; playback still goes ahead.
				if (streamVolume < 1) {
					showLongToast(context.getResources().getString(
							R.string.toast_volume_off));
				}

				// Offline blocks only the network-backed SpeechPlayer path; with a TextToSpeech
				// engine, playback proceeds.
				if (online != null && !online && speech == null) {
					showShortToast(context.getResources().getString(
							R.string.toast_no_internet_connection));

					return;
				}

				// While a SpeechPlayer load is pending, further taps are ignored.
				if (playBtn.isLoading()) {
					return;
				}

				if (speech != null) {

					// QUEUE_ADD appends to the engine's queue, so repeated taps play one after
					// another instead of cutting each other off.
					speech.speak(lowerWord, TextToSpeech.QUEUE_ADD, null);

				} else {

					playBtn.showLoading();

					Thread thread = new Thread(new Runnable() {

						// This Handler is created when the Runnable is built inside onClick, so it
						// binds to the UI thread's looper, and the button updates below run there
						// rather than on the worker thread.
						Handler handler = new Handler() {

							public void handleMessage(Message msg) {

								if (msg.what == 0) {

									if (playBtn != null) {
										playBtn.showPlay();
									}

								} else if (msg.what == 1) {

									if (playBtn != null) {
										playBtn.showError();

										showShortToast(context.getResources()
												.getString(
														R.string.toast_audio_not_found));
									}
								}
							};
						};

						@Override
						public void run() {
							SpeechPlayer sp = new SpeechPlayer(context);

							sp.setCompletionListener(new SpeechPlayer.CompletionListener() {

								@Override
								public void onCompleted() {

									// Message 0 means playback finished and resets the button to
									// its play state.
									handler.sendEmptyMessage(0);
								}
							});

							sp.setErrorListener(new SpeechPlayer.ErrorListener() {

								@Override
								public void onFailed() {
									// Message 1 means failure and shows the error state plus a
									// toast.
									handler.sendEmptyMessage(1);
								}
							});

							sp.playWord(lowerWord);
						}
					});

					threads.add(thread);

					thread.start();

				}

			}

		});

		// Without a translation there is nothing to bookmark, so the button is hidden.
		if (translation != null) {
			bookmarkButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (onBookmarkListener != null) {
						onBookmarkListener.onBookmark(word, translation);
					}
				}
			});
		} else {
			bookmarkButton.setVisibility(View.GONE);
		}

		wordsContainer.addView(v);

		// Width updates happen after addView because updateMaxWidth walks the parent chain and
		// needs the row attached.
		updateMaxWidth(v);

		int innerWidth2 = measureWithMargins(playBtn);
		int innerWidth3 = measureWithMargins(bookmarkButton);

		updateMaxWidth(wordView, innerWidth2, innerWidth3);

		updateMaxWidth(fromStr);

		updateMaxWidth(translations);

		updateMaxWidth(pronView);

		showContent();
	}

	public static interface OnBookmarkListener {
		public void onBookmark(String word, String translations);
	}

	// Moves the first alternative that matches the given text to the front.
	private static boolean promoteMatch(String[] alternatives, String string) {
		// The array is changed in place and the result drives both fallback selection and the
		// green span; a null text or an empty array returns false.
		if (string == null || alternatives.length == 0) {
			return false;
		}

		if (matches(alternatives[0], string)) {
			return true;
		}

		if (alternatives.length > 1) {
			for (int i = 1; i < alternatives.length; i++) {
				if (matches(alternatives[i], string)) {
					String s2 = alternatives[0];

					alternatives[0] = alternatives[i];

					alternatives[i] = s2;

					return true;
				}
			}
		} else {
			return false;
		}

		return false;
	}

	private static boolean matches(String a, String b) {
		// Substring test in either direction and case-sensitive, so "cat" matches "cats" and
		// "cats" matches "cat", but "Cat" matches neither. An empty alternative matches nothing.
		return a.length() > 0 && (a.contains(b) || b.contains(a));
	}

	/**
	 * Adds a phrase and its translation as one row; the phrase is scaled from textSize, so 12
	 * becomes round(14.4), which is 14.
	 */
	public void addPhrase(String from, String translation) {
		LayoutInflater vi = LayoutInflater.from(context);
		View v = vi.inflate(R.layout.dictionary_dialog_phrase, null);

		TextView fromView = (TextView) v.findViewById(R.id.phrase);

		fromView.setTextSize(Math.round(this.textSize * 1.2));

		fromView.setText(from);

		TextView translationView = (TextView) v.findViewById(R.id.translation);

		translationView.setTextSize(textSize);

		translationView.setText(translation);

		phrasesContainer.addView(v);

		updateMaxWidth(fromView);

		updateMaxWidth(translationView);

		showContent();
	}

	/**
	 * Total width is the view's natural width plus its own margins, plus the horizontal padding
	 * and margins of each ancestor, plus any extra widths passed in. Example: a 120 px view inside
	 * one parent with 10 px padding on each side, with extras 40 and 40, totals 220.
	 */
	private void updateMaxWidth(View v1, int... innerWidth) {
		v1.measure(widthSpec, heightSpec);

		int totalWidth = v1.getMeasuredWidth() + getMarginSum(v1);

		ViewParent parent = v1.getParent();

		// The loop reads the parent before checking it, so the view must already have a parent.
		do {
			if (parent instanceof View) {
				totalWidth += getPaddingAndMargins(((View) parent));
			}

			parent = parent.getParent();
		} while (parent != null);

		for (int iw : innerWidth) {
			totalWidth += iw;
		}

		maxWidth = Math.max(this.maxWidth, totalWidth);
	}

	private static int getPaddingAndMargins(View v) {
		return v.getPaddingLeft() + v.getPaddingRight() + getMarginSum(v);
	}

	/**
	 * WindowManager params carry no margins and are skipped; other params are treated as margin
	 * params, and null yields 0.
	 */
	private static int getMarginSum(View view) {
		int marginSum = 0;

		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

		if (!(layoutParams instanceof WindowManager.LayoutParams)) {
			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;

			if (marginLayoutParams != null) {
				marginSum += marginLayoutParams.leftMargin;
				marginSum += marginLayoutParams.rightMargin;
			}

		}

		return marginSum;
	}

	/**
	 * Casts to LinearLayout params, so the view must sit directly inside a LinearLayout.
	 */
	private int measureWithMargins(View innerView) {
		innerView.measure(widthSpec, heightSpec);

		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) innerView
				.getLayoutParams();

		// The measured width already holds the padding.
		int curWidth = innerView.getMeasuredWidthAndState()
				+ layoutParams.leftMargin + layoutParams.rightMargin;

		return curWidth;
	}

	public void showTitle(String title) {
		titleView.setVisibility(View.VISIBLE);

		titleView.setText(title);

		titleView.measure(widthSpec, heightSpec);

		updateMaxWidth(titleView);
	}

	/**
	 * showLoader and showContent toggle content and loader in opposite directions, so only one of
	 * them is visible at a time.
	 */
	public void showLoader() {
		contentView.setVisibility(View.GONE);

		loader.setVisibility(View.VISIBLE);
	}

	public void showContent() {
		contentView.setVisibility(View.VISIBLE);

		loader.setVisibility(View.GONE);
	}

	/**
	 * Calls showContent first, so an error replaces the loader rather than showing next to it.
	 */
	public void showError(String errorText) {
		showContent();

		errorContainer.setVisibility(View.VISIBLE);

		errorView.setText(errorText);

		updateMaxWidth(errorContainer);
	}

	public void setListener(DismissListener listener) {
		this.listener = listener;
	}

	public void showShortToast(Object obj) {
		Toast.makeText(context, String.valueOf(obj), Toast.LENGTH_SHORT).show();
	}

	public void showLongToast(Object obj) {
		Toast.makeText(context, String.valueOf(obj), Toast.LENGTH_LONG).show();
	}

	public void setOnline(Boolean online) {
		this.online = online;
	}

	/**
	 * Only affects rows added after this call.
	 */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public void setOnTranslateClickListener(View.OnClickListener onClickListener) {
		googleTranslateButton.setOnClickListener(onClickListener);
	}

	/**
	 * A span that underlines its text and colors it green, marking the promoted alternative.
	 */
	private static class MyClickableSpan extends UnderlineSpan {
		@Override
		public void updateDrawState(TextPaint tp) {
			super.updateDrawState(tp);

			tp.setColor(Color.rgb(51, 204, 51));
		}

	}

	/**
	 * Callers can use this, along with measureHeight, to size the popup after all rows are added.
	 */
	public int getMaxWidth() {
		return maxWidth;
	}
}
