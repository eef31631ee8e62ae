/*
 * Shows one page of a loaded book at a time and turns taps on words into dictionary popups and
 * small inline translation tips. onCreate takes the book reader, history and preferences from the
 * application object, sizes the views from the reader's margins and shows the current page. Each
 * text page starts a background PageTranslationLoader, which posts saved translations back to the
 * UI thread as tips keyed by character offset. Taps go through WordTapListener and findWordsAtLine
 * to translateSelectedWord, which opens a TranslatorWindow; when that window is dismissed, the
 * chosen translation is stored along with its sentence. Turning the page, jumping to a page and
 * repaginating all dismiss open windows and clear tips before the new page is drawn.
 */
package com.garvevio.enreaderpro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvevio.enreaderfree.R;
import com.garvevio.enreaderpro.book.BookException;
import com.garvevio.enreaderpro.book.BookSource;
import com.garvevio.enreaderpro.dictionary.LookupEntry;
import com.garvevio.enreaderpro.dictionary.WordLookup;
import com.garvevio.enreaderpro.audio.SpeechPlayer;
import com.garvevio.enreaderpro.stemming.Stemmer;
import com.garvevio.enreaderpro.history.BookHistoryEntry;
import com.garvevio.enreaderpro.history.BookHistoryStore;
import com.garvevio.enreaderpro.memories.BookInfo;
import com.garvevio.enreaderpro.pagination.BookReader;
import com.garvevio.enreaderpro.storage.WordStore;
import com.garvevio.enreaderpro.translate.GoogleTranslator;
import com.garvevio.enreaderpro.ui.components.MiniDictionaryView;
import com.garvevio.enreaderpro.ui.components.ProgressBar;
import com.garvevio.enreaderpro.ui.dialogs.TranslatorWindow;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered on the default shared preferences in onCreate and unregistered in onDestroy, so text
 * size changes reach the book reader only while this screen exists.
 */
public class PageViewerActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog switches on them to build the
     * matching dialog.
     */
    private static final int BOOK_INFO_DIALOG_CODE = 2;
    private static final int LOADING_BOOK_DIALOG_CODE = 3;
    private static final int DICTIONARY_TIP_DIALOG_CODE = 10;
    private static final int BOOK_WORDS_DIALOG_CODE = 13;
    private static final int GOOGLE_TRANSLATOR_DIALOG_CODE = 26;

    /**
     * The three layouts setPageState can switch between; each call leaves exactly one of them
     * visible.
     */
    enum PageType { TEXT, IMAGE, END_PAGE };
    private View rootLayout = null;
    private View contentView = null;
    private TextView textView = null;
    private ImageView pageImageView = null;
    private LinearLayout pageContainer = null;
    private RelativeLayout textContainer = null;
    private ImageView endPageImage = null;
    private ImageView prevButton = null;
    private ImageView nextButton = null;
    private ProgressBar progressBar = null;
    private TextView pageNumberView = null;
    private ImageButton menuButton = null;

    /**
     * Receives each chosen translation with its paragraph, book position and sentence in
     * storeDefinition, and is asked for saved ones by lookupDefinition and lookupWord.
     */
    private DictionaryBinding pageTranslator;
    /**
     * Candidates from the last tap that found more than one word. The words dialog reads it twice,
     * once to list labels and once to map the picked index back to a Word, and both rely on the
     * same LinkedHashSet iteration order.
     */
    private HashSet<Word> wordSet = null;
    /**
     * The word last chosen by a tap or from the words dialog; translateSelectedWord, the dismiss
     * listeners and SentenceTranslateListener all read it.
     */
    private Word selectedWord = null;
    /**
     * Thread of the newest PageTranslationLoader. It is replaced on every text page and
     * interrupted before the next one starts, and the loader's handler compares itself against it
     * to drop results meant for an older page.
     */
    private Thread translateThread = null;
    /**
     * Online lookup thread of the latest online window; its dismiss listener interrupts it if it
     * is still running.
     */
    private Thread gTranslateThread = null;
    /**
     * Replaced by keepScreenOn on each call, because a cancelled Timer cannot schedule further
     * tasks.
     */
    private Timer screenTimer = new Timer();
    private AppPreferences appSettings = null;
    private WordStore wordStore = null;
    private BookReader bookReader = null;
    private BookHistoryStore history = null;
    private MiniDictionaryView.MiniDictionaryViewBuilder tipViewFactory = null;
    /**
     * Tips on the current page keyed by the word's character offset in the page text. A second
     * translation at the same offset updates the existing view instead of stacking another one.
     */
    private Map<Integer, MiniDictionaryView> tipViews = new HashMap<Integer, MiniDictionaryView>();
    /**
     * Last tip added or updated; addTipView clears the highlight on the previous one so that at
     * most this tip carries it.
     */
    private MiniDictionaryView newestTipView;
    /**
     * Used only to delay speech by 100 ms; cancelled in onDestroy.
     */
    private final Timer speechTimer = new Timer();
    /**
     * Open translator windows with the word each was opened for; Back and the volume keys consult
     * it.
     */
    private TranslatorWindowStack translatorWindows = new TranslatorWindowStack();
    private WordLookup wordLookup;
    /**
     * Both flags are reloaded from preferences in each onResume; removeTranslations stops the
     * loader from restoring saved tips, and saveToMemories also copies each chosen translation to
     * memories.
     */
    private boolean removeTranslations = false;
    private boolean saveToMemories = false;
    /**
     * Filled in onCreate; its density turns the popup size bounds from dp into pixels.
     */
    private DisplayMetrics displayMetrics;
    private int viewerTop;
    private int viewerLeft;
    /**
     * Extra pixels between lines, applied with a multiplier of 1.
     */
    private int lineSpacing;
    /**
     * Side of the word on which the last popup was placed.
     */
    private PopupPosition popupPosition;
    private TextToSpeech tts;
    /**
     * Set only in the TextToSpeech init callback once an English locale is accepted. Until then,
     * windows get no engine and SpeakTranslationTask falls back to SpeechPlayer.
     */
    private boolean ttsReady;
    /**
     * Whether the newest tip is highlighted; read from preferences in onResume.
     */
    private boolean highlightNewest = false;
    /**
     * While its action mode is active, WordTouchListener stops feeding gestures, so dragging
     * selection handles neither opens popups nor turns pages.
     */
    private SelectionCallback selectionCallback = new SelectionCallback();
    /**
     * Bookmark action of every translator window: saves the source and translation pair to
     * memories and confirms with a toast.
     */
    private final TranslatorWindow.OnBookmarkListener translatorCallback = new TranslatorWindow.OnBookmarkListener() {
        @Override
        public void onBookmark(String source, String translation) {
            saveTranslation(source, translation);
            showShortToast(getResources().getString(R.string.toast_saved_to_memories));
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so fullscreen setup runs
        // ahead of the layout.
        if (isSmallScreen()) {
            setupFullscreen();
        }

        // Defaults the result to cancelled. Only the install-dictionary menu item and a path
        // returned for request 1 replace it with RESULT_OK.
        setResult(RESULT_CANCELED, getIntent());
        setContentView(R.layout.page_viewer);
        // The volume keys reach media volume only when onKeyDown passes them on, which happens
        // while a translator window is open.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        settings.registerOnSharedPreferenceChangeListener(this);
        appSettings = ((EnReaderApplication) getApplication()).getPrefs();
        bookReader = ((EnReaderApplication) getApplication()).getBookReader();
        history = ((EnReaderApplication) getApplication()).getHistory();

        // With no book loaded there is nothing to show, so the reader screen is opened and this
        // one finishes. Returning skips the setup below, which needs the book info.
        if (bookReader == null || bookReader.getBookInfo() == null) {
            openReader();
            finish();
            return;
        }

        LanguageOption selectedLanguage = appSettings.getLanguage();

        // Created here and closed in onDestroy; the lookup, DictionaryBinding and memory saving
        // all share this one store.
        wordStore = new WordStore(getApplicationContext(), getApplicationContext().getAssets());
        // Given the language code and the book path along with the store.
        pageTranslator = new DictionaryBinding(wordStore, selectedLanguage.getCode(), bookReader.getBookInfo().getPath());

        if (selectedLanguage != null) {
            setAppLocale(getApplicationContext(), selectedLanguage.getLocale());
        }

        // From here on every view is looked up once and kept in the fields; later methods assume
        // none of them is null.
        rootLayout = findViewById(R.id.pageViewerLayout);
        contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        prevButton = (ImageView) findViewById(R.id.prevBtn2);
        nextButton = (ImageView) findViewById(R.id.nextBtn);
        textView = (TextView) findViewById(R.id.textView1);
        pageImageView = (ImageView) findViewById(R.id.pictView);
        textContainer = (RelativeLayout) findViewById(R.id.textViewContainer);
        endPageImage = (ImageView) findViewById(R.id.imageView1);
        View prevBtnContainer = (View) findViewById(R.id.prevBtnContainer);
        View nextBtnContainer = (View) findViewById(R.id.nextBtnContainer);
        pageContainer = (LinearLayout) findViewById(R.id.pageContainer);
        pageNumberView = (TextView) findViewById(R.id.pageView1);
        Typeface type = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/NotoSerif-Regular.ttf");
        
        // Half the vertical margin goes above the page and the text. The same half is added to
        // line tops when words, tips and popups are positioned, which keeps them on the rendered
        // lines.
        pageContainer.setPadding(0, bookReader.getVerticalMargin()/2, 0, 0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, bookReader.getVerticalMargin()/2, 0, 0);
        textView.setLayoutParams(params);
        textView.setTypeface(type);
        // The text column gets the screen width minus one horizontal margin per side, and each
        // side strip is one margin wide and holds a page button. A 1080 px screen with a 60 px
        // margin leaves 960 px for text.
        textContainer.getLayoutParams().width = bookReader.getScreenMetrics().widthPixels - bookReader.getHorizontalMargin()*2;
        prevBtnContainer.getLayoutParams().width = bookReader.getHorizontalMargin();
        nextBtnContainer.getLayoutParams().width = bookReader.getHorizontalMargin();

        // The buttons take the margin width but are never narrower than 10 px; a 6 px margin still
        // gives 10 px buttons.
        if (bookReader.getHorizontalMargin() > 10) {
            prevButton.getLayoutParams().width = bookReader.getHorizontalMargin();
            nextButton.getLayoutParams().width = bookReader.getHorizontalMargin();
        } else {
            prevButton.getLayoutParams().width = 10;
            nextButton.getLayoutParams().width = 10;
        }

        // The lookup reports progress to the same bar that PageTranslationLoader moves through the
        // last third.
        wordLookup = new WordLookup(getApplicationContext(), wordStore);
        wordLookup.setProgressBar(progressBar);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                goToPreviousPage();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                goToNextPage();
            }
        });

        menuButton = (ImageButton) findViewById(R.id.menu_button2);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openOptionsMenu();
            }
        });

        // Reused in onResume and elsewhere through lineSpacing; popup placement uses the text
        // view's line height, which includes this spacing.
        lineSpacing = bookReader.getLineSpacingAdd();
        textView.setLineSpacing(lineSpacing, 1);
        // Replaces the selection menu with the translate actions and tracks when selection starts
        // and ends.
        textView.setCustomSelectionActionModeCallback(selectionCallback);
        // Taps and flings on the text go to WordTapListener; flings elsewhere in the container go
        // to FlingListener. Both touch listeners return false, so the text view still handles long
        // presses and selection itself.
        textView.setOnTouchListener(new WordTouchListener(new GestureDetectorCompat(this, new WordTapListener(textView))));
        textContainer.setOnTouchListener(new WordTouchListener(new GestureDetectorCompat(this, new FlingListener())));

        // Night mode and text size are applied to this builder in applyTheme during onResume, so
        // tips built afterwards match the theme.
        tipViewFactory = MiniDictionaryView.builder(getApplicationContext());
        pageNumberView.setTypeface(type);
        // 240000 ms is four minutes; each page turn, tap and resume restarts this countdown.
        keepScreenOn(240000);
        showCurrentPage();

        // Shown until the user ticks the checkbox in the tip dialog.
        if (!appSettings.isDictTipShown()) {
            showDialog(DICTIONARY_TIP_DIALOG_CODE);
        }

        // Initialisation is asynchronous and ttsReady stays false until onInit runs. It tries UK,
        // then US, then generic English; a non-negative isLanguageAvailable result means the
        // locale is supported in some form. If none of them is supported, speech keeps using
        // SpeechPlayer.
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    Locale language = Locale.UK;
                    if (tts.isLanguageAvailable(language) >= 0) {
                        tts.setLanguage(language);
                        ttsReady = true;
                    } else {
                        language = Locale.US;
                        if (tts.isLanguageAvailable(language) >= 0) {
                            tts.setLanguage(language);
                            ttsReady = true;
                        } else {
                            language = Locale.ENGLISH;
                            if (tts.isLanguageAvailable(language) >= 0) {
                                tts.setLanguage(language);
                                ttsReady = true;
                            }
                        }
                    }
                }
            }
        });

        // Read once here; later rotations or size changes do not refresh it.
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Only small screens keep the on-screen menu button; on others it takes no space.
        if (!isSmallScreen()) {
            menuButton.setVisibility(View.GONE);
        }
    }

    // Joins the neighbouring pages to the current one so a sentence crossing a page break stays whole.
    private String getContextText(int start, int end) {
        StringBuilder sb = new StringBuilder();
        String text;

        try {
            // On the first page nothing is prepended and the offsets stay unchanged.
            if (bookReader.getCurrentPage() > 0) {
                String previousPage = bookReader.getPageText(bookReader.getCurrentPage() - 1);
                sb.append(previousPage).append(" ");
                // Shifts the offsets into the joined text. For example, with a previous page of
                // 120 chars, start 5 becomes 126.
                start = start + previousPage.length() + 1;
                end = end + previousPage.length() + 1;
            }

            sb.append(textView.getText());

            // The next page is appended only when one exists, so the last page ends the joined
            // text.
            if (bookReader.getCurrentPage() < bookReader.getPageCount() - 1) {
                sb.append(" ").append(bookReader.getPageText(bookReader.getCurrentPage() + 1));
            }

            text = sb.toString();
        } catch (Exception e) {
            ErrorLogger.logError("64", e);
            text = textView.getText().toString();
        }

        // extractSentence searches forward for the sentence end starting at end - 1.
        return extractSentence(start, end - 1, text);
    }

    // Cuts the sentence around [start, end]; a space more than 300 chars away also ends it.
    private static String extractSentence(int start, int end, String text) {
        // c is the sentence start and stays 0 when no boundary is found before start.
        int c = 0;

        // Walks back from start. The boundary character is excluded by taking i + 1, capped at
        // start so the character at start is always included. In "Hi. Bob ran" with start 6, the
        // dot at 2 gives c = 3.
        for (int i = start; i >= 0; i--) {
            char ch = text.charAt(i);

            // Only the first character of lineSeparator counts as a break, together with the four
            // punctuation marks.
            if (ch == '.' || ch == '?' || ch == '!' || ch == ';' || ch == lineSeparator.charAt(0)) {
                c = i + 1;

                if (c > start) {
                    c = start;
                }

                break;
            } else if (start - i > 300 && ch == ' ') {
                c = i + 1;

                if (c > start) {
                    c = start;
                }

                break;
            }
        }

        // j is the exclusive end passed to substring; it defaults to the last index when no
        // boundary follows.
        int j = text.length() - 1;

        // Walks forward from end. A boundary at i gives j = i + 1, so the closing punctuation
        // stays in the sentence: in "Bob ran." the dot at 7 gives j = 8.
        for (int i = end; i < text.length() - 1; i++) {
            char ch = text.charAt(i);

            if (ch == '.' || ch == '?' || ch == '!' || ch == ';' || ch == lineSeparator.charAt(0)) {
                j = i;

                if (j < text.length() - 1) {
                    j = j + 1;
                }

                break;
            } else if (i - end > 300 && ch == ' ') {
                j = i;

                if (j < text.length() - 1) {
                    j = j + 1;
                }

                break;
            }
        }

        String sentence = text.substring(c, j).trim();

        // A leading straight quote or closing curly quote left over from the previous sentence is
        // dropped; a one-character result is kept as it is.
        if (sentence.startsWith("\"") || sentence.startsWith("”")) {
            if (sentence.length() > 1) {
                sentence = sentence.substring(1).trim();
            }
        }

        // An opening curly quote is removed only when no closing quote follows it, so a fully
        // quoted sentence keeps both marks.
        if (sentence.startsWith("“") && !sentence.contains("”")) {
            if (sentence.length() > 1) {
                sentence = sentence.substring(1);
            }
        }

        return sentence.trim();
    }

    /**
     * getPackageInfo throws NameNotFoundException when the translate app is not installed. That
     * branch shows the dialog offering installation instead of starting the activity.
     */
    private void openGoogleTranslate(String text) {
        PackageManager pm = getApplicationContext().getPackageManager();
        
        try {
            LanguageOption language = appSettings.getLanguage();
            pm.getPackageInfo("com.google.android.apps.translate", PackageManager.GET_ACTIVITIES);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra("from", "en");
            // With no language chosen, the target code falls back to "ru".
            intent.putExtra("to", language != null ? language.getCode() : "ru");
            intent.setComponent(new ComponentName("com.google.android.apps.translate", "com.google.android.apps.translate.TranslateActivity"));
            startActivity(intent);
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.logError("65", e);
            showDialog(GOOGLE_TRANSLATOR_DIALOG_CODE);
        }
    }

    /**
     * Windows and tips belong to the page being left, so they are removed before the reader moves.
     * When nextPage returns false there is no next page, and the end image replaces the text.
     */
    private void goToNextPage() {
        translatorWindows.dismissAll();
        clearTipViews();

        if (bookReader.nextPage()) {
            showCurrentPage();
        } else {
            setPageState(PageType.END_PAGE);
        }

        keepScreenOn(240000);
    }

    /**
     * Package-private and final, unlike goToNextPage; both gesture listeners and the volume key
     * call it.
     */
    final void goToPreviousPage() {
        translatorWindows.dismissAll();
        clearTipViews();

        // From the end image, the current page is shown again without calling previousPage.
        // Otherwise previousPage decides whether a move happens, and on a false result the screen
        // is left unchanged.
        if (!endPageImage.isShown()) {
            if (bookReader.previousPage()) {
                showCurrentPage();
            }
        } else {
            showCurrentPage();
        }

        keepScreenOn(240000);
    }

    // Keeps the screen on for the given time, then lets it turn off again.
    private void keepScreenOn(int millis) {
        contentView.setKeepScreenOn(true);
        // Cancelling the old timer means only the newest deadline applies; a fresh Timer is then
        // needed because a cancelled one rejects new tasks.
        screenTimer.cancel();
        screenTimer.purge();
        screenTimer = new Timer();
        screenTimer.schedule(new TimerTask() {
            // Created when the task is constructed, on the thread calling keepScreenOn, so the
            // flag is cleared on that thread while the timer fires on its own thread.
            private Handler turnOffKeepScreenOn = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    contentView.setKeepScreenOn(false);
                }
            };

            @Override
            public void run() {
                turnOffKeepScreenOn.sendEmptyMessage(0);
            }
        }, millis);
    }

    // Words at the tapped x position of a line; on a space both neighbouring words are returned.
    private LinkedHashSet<Word> findWordsAtLine(int x, int y, int lineIndex, TextView textView) {
        Layout layout = textView.getLayout();
        // Holds only the tapped line; positions below are relative to its start until getLineStart
        // is added back.
        String text = PageViewerActivity.this.textView.getText().toString().substring(layout.getLineStart(lineIndex), layout.getLineEnd(lineIndex));
        // The character nearest to x within the line.
        int offset = layout.getOffsetForHorizontal(lineIndex, x) - layout.getLineStart(lineIndex);
        String previousText = text.substring(0, offset);
        // Each previous* value is the index just after the last separator before the tap, or 0 if
        // there is none; the largest is the word start. For "red, big dog" tapped inside "dog" at
        // 10, the space at 8 gives 9 and the comma at 3 gives 4, so the word starts at 9.
        int previousSpace = (previousText.lastIndexOf(" ") > -1 ? previousText.lastIndexOf(" ") + 1 : 0);
        int previousDot = (previousText.lastIndexOf(".") > -1 ? previousText.lastIndexOf(".") + 1 :  0);
        int previousComma = (previousText.lastIndexOf(",") > -1 ? previousText.lastIndexOf(",") + 1 :  0);
        int previousHyphen = (previousText.lastIndexOf("—") > -1 ? previousText.lastIndexOf("—") + 1 :  0);
        int previousPunctSpan = Math.max(Math.max(Math.max(previousSpace, previousDot), previousComma), previousHyphen);

        // Searching from offset + 1 ignores the character under the tap itself, so a tapped space
        // is not taken as the word's end. With no separator ahead, the bound is text.length().
        int nextSpace = (text.indexOf(" ", offset + 1) > -1 ? text.indexOf(" ", offset + 1) : text.length());
        int nextDot = (text.indexOf(".", offset + 1) > -1 ? text.indexOf(".", offset + 1) : text.length());
        int nextComma = (text.indexOf(",", offset + 1) > -1 ? text.indexOf(",", offset + 1) : text.length());
        int nextHyphen = (text.indexOf("—", offset + 1) > -1 ? text.indexOf("—", offset + 1) : text.length());
        int nextExcla = (text.indexOf("!", offset + 1) > -1 ? text.indexOf("!", offset + 1) : text.length());
        int nextQuest = (text.indexOf("?", offset + 1) > -1 ? text.indexOf("?", offset + 1) : text.length());
        int nextApos = (text.indexOf("'", offset + 1) > -1 ? text.indexOf("'", offset + 1) : text.length());
        int nextSApos = (text.indexOf("’", offset + 1) > -1 ? text.indexOf("’", offset + 1) : text.length());
        // The nearest forward separator is the exclusive word end. Because both apostrophe forms
        // end a word, tapping "John's" yields "John", and "dog" above ends at the line length 12.
        int nextPunctSpan = Math.min(Math.min(Math.min(Math.min(Math.min(Math.min(Math.min(nextSpace, nextDot), nextComma), nextHyphen), nextExcla), nextQuest), nextApos), nextSApos);
        LinkedHashSet<Word> words = new LinkedHashSet<Word>();

        // A tap to the right of the line's last character finds no word.
        if (offset < text.length()) {
            // On a letter one word is taken. On a space, the words on both sides are offered, so
            // handleTap opens the list dialog when both pass the filter.
            if (text.charAt(offset) != ' ') {
                String centerWord = cleanWord(text.substring(previousPunctSpan, nextPunctSpan));

                // Empty results and words rejected by WordLookup.isContentWord are skipped.
                if (centerWord.length() != 0 && WordLookup.isContentWord(centerWord)) {
                    // The Word keeps its offset in the whole page text, its x from the layout, and
                    // the line top plus half the vertical margin, matching the text view's top
                    // margin.
                    Word word = new Word(centerWord, layout.getLineStart(lineIndex) + previousPunctSpan, Math.round(layout.getPrimaryHorizontal(layout.getLineStart(lineIndex) + previousPunctSpan)), layout.getLineTop(lineIndex) + bookReader.getVerticalMargin()/2);
                    words.add(word);
                }
            } else {
                // previousText already ends before the tapped space, so this is the word just left
                // of it.
                String previousWord = cleanWord(text.substring(previousPunctSpan, offset));

                if (previousWord.length() != 0 && WordLookup.isContentWord(previousWord)) {
                    Word word = new Word(previousWord, layout.getLineStart(lineIndex) + previousPunctSpan, (int) layout.getPrimaryHorizontal(layout.getLineStart(lineIndex) + previousPunctSpan), layout.getLineTop(lineIndex) + bookReader.getVerticalMargin()/2);
                    words.add(word);
                }

                // This substring starts at the tapped space; cleanWord trims it away.
                String nextWord = cleanWord(text.substring(offset, nextPunctSpan));

                if (nextWord.length() != 0 && WordLookup.isContentWord(nextWord)) {
                    // The next word starts just after the tapped space.
                    int nextWordOffset = layout.getLineStart(lineIndex) + offset + 1;
                    Word word = new Word(nextWord, nextWordOffset, (int) layout.getPrimaryHorizontal(nextWordOffset), layout.getLineTop(lineIndex) + bookReader.getVerticalMargin()/2);
                    words.add(word);
                }
            }
        }

        return words;
    }

    /**
     * Trims, then strips leading and trailing runs of characters other than ASCII letters,
     * apostrophes and hyphens; inner characters stay. "(well-known)," becomes "well-known", and a
     * run of digits becomes empty.
     */
    private static String cleanWord(String word) {
        return word.trim().replaceFirst("^[^a-zA-Z\\'\\-]+", "").replaceFirst("[^a-zA-Z\\'\\-]+$", "");
    }

    private void showCurrentPage() {
        try {
            // The old loader stops after its current match; any late result it posts is also
            // dropped, because translateThread is replaced below.
            if (translateThread != null && translateThread.isAlive()) {
                translateThread.interrupt();
            }

            // The text page starts transparent and fades in over 300 ms after its text is set.
            pageContainer.setAlpha(0);
            // Shown 1-based, so the sixth of 120 pages reads "6/120".
            pageNumberView.setText((bookReader.getCurrentPage() + 1) + "/" + bookReader.getPageCount());

            if (bookReader.getCurrentPageType() == BookSource.BlockType.TEXT) {
                String currentPageText = bookReader.getCurrentPageText();
                setPageState(PageType.TEXT);

                textView.setTextSize(bookReader.getTextSize());
                textView.setText(currentPageText);
                // The lookup gets the same string as the text view, so match offsets used for tips
                // line up with layout offsets.
                wordLookup.setText(currentPageText);
                // A new loader for every text page; its result handler is created here on the UI
                // thread.
                translateThread = new Thread(new PageTranslationLoader());
                translateThread.start();
                pageContainer.animate().alpha(1f).setDuration(300).start();
            } else {
                // Image pages keep the container opaque and fade the picture from 0.1 to 0.7 alpha
                // over 100 ms.
                setPageState(PageType.IMAGE);
                pageContainer.setAlpha(1);
                pageImageView.setAlpha(0.1f);
                byte[] data = bookReader.getCurrentPageData();

                if (data != null) {
                    pageImageView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                    pageImageView.animate().alpha(0.7f).setDuration(100).start();
                }
            }
        } catch (FileNotFoundException e) {
            ErrorLogger.logError("66", e);
            finish();
        } catch (IOException e) {
            ErrorLogger.logError("67", e);
            finish();
        }
    }

    /**
     * Each state hides the other two layouts before showing its own.
     */
    private void setPageState(PageType pageType) {
        switch (pageType) { 
            case TEXT:
                hideImageLayout();
                hideEndPage();
                showTextLayout();
                break;
            case IMAGE:
                hideTextLayout();
                hideEndPage();
                showImageLayout();
                break;
            case END_PAGE:
                hideImageLayout();
                hideTextLayout();
                showEndPage();
                break;
            default:
                break;
        }
    }

    private void showTextLayout() {
        textView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The progress bar becomes INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    private void hideTextLayout() {
        textView.setVisibility(View.GONE);
        textView.setText("");
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void showImageLayout() {
        pageImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Dropping the bitmap and the drawing cache lets the image memory go while text or the end
     * page is shown.
     */
    private void hideImageLayout() {
        pageImageView.setVisibility(View.GONE);
        pageImageView.setImageBitmap(null);
        pageImageView.destroyDrawingCache();
    }

    /**
     * The next button is hidden because no page follows; hideEndPage shows it again.
     */
    private void showEndPage() {
        Drawable drawable = getResources().getDrawable(R.drawable.the_end);
        endPageImage.setImageDrawable(drawable);
        endPageImage.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
    }

    private void hideEndPage() {
        endPageImage.setVisibility(View.GONE);
        endPageImage.setImageBitmap(null);
        endPageImage.destroyDrawingCache();
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * The reading position is written each time this screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveBookmark();
    }

    @Override
    public void onResume() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onResume();

        // Repagination runs on a background thread behind the loading dialog, and history is
        // cleared first. The Handler is created here on the UI thread, so removing the dialog and
        // redrawing happen there.
        if (bookReader.isRepaginationNeeded()) {
            showDialog(LOADING_BOOK_DIALOG_CODE);
            // Windows and tips were placed with the old page layout, so they are removed before
            // the new pagination is drawn.
            translatorWindows.dismissAll();
            clearTipViews();
            new Thread(new Runnable() {
                private Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        removeDialog(LOADING_BOOK_DIALOG_CODE);
                        showCurrentPage();
                    }
                };

                @Override
                public void run() {
                    history.clear();
                    bookReader.repaginate();
                    handler.sendEmptyMessage(0);
                }
            }).start();
        }

        // Theme, brightness and the screen timeout are reapplied on every resume, so settings
        // changed on other screens take effect on return.
        applyTheme();
        keepScreenOn(240000);
        applyBrightness();
        // Read on each resume, so the settings screen's changes apply as soon as the reader comes
        // back.
        removeTranslations = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("removeTranslationsOnPageChange", false);
        saveToMemories = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("saveSelectedTranslationToMemories", false);
        highlightNewest = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("highlightLatestTranslation", true);

        // Applies a changed highlight setting to the current newest tip at once.
        if (newestTipView != null) {
            newestTipView.setNewestTipHighlight(highlightNewest);
        }
    }

    @Override
    protected void onDestroy() {
        // The null checks cover the early return in onCreate, which leaves the lookup, the store
        // and tts unset when no book is loaded.
        if (wordLookup != null) {
            wordLookup.cancel();
        }

        if (wordStore != null) {
            wordStore.close();
        }

        super.onDestroy();
        recycleViewTree(findViewById(R.id.pageViewerLayout));
        // Cancelling both timers keeps pending speech and screen tasks from running after the
        // views are released.
        speechTimer.cancel();
        screenTimer.cancel();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);

        if (tts != null) {
            tts.shutdown();
        }

        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;

        switch (menuItem.getItemId()) {
            // Every branch still passes the item to super and returns that result.
            case R.id.goto_page:
                openGoToPage();
                result = super.onOptionsItemSelected(menuItem);
                break;
            case R.id.book_info:
                showDialog(BOOK_INFO_DIALOG_CODE);
                result = super.onOptionsItemSelected(menuItem);
                break;
            case R.id.install_dict2:
            case R.id.install_dict:
                // Sets ACTIVITY_RESULT_INSTALL_DICT in the result intent and finishes with
                // RESULT_OK.
                getIntent().putExtra("ACTIVITY_RESULT_INSTALL_DICT", true);
                setResult(RESULT_OK, getIntent());
                finish();
                result = super.onOptionsItemSelected(menuItem);
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);
                break;
        }

        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case BOOK_INFO_DIALOG_CODE:
                // Each dialog calls removeDialog rather than dismiss, so the next showDialog
                // rebuilds it through onCreateDialog; the book info therefore shows the current
                // page.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_title_book_info).setMessage(buildBookInfoMessage()).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(BOOK_INFO_DIALOG_CODE);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        removeDialog(BOOK_INFO_DIALOG_CODE);
                    }
                }).create();

                break;
            case BOOK_WORDS_DIALOG_CODE:
                // Labels are built in wordSet's iteration order, and the click handler maps the
                // index back through toArray in that same order.
                List<String> wordList = new ArrayList<String>();

                for (Word word : wordSet) {
                    wordList.add(word.getWord());
                }

                CharSequence[] cc = wordList.toArray(new CharSequence[wordList.size()]);
                dialog = new AlertDialog.Builder(this).setNegativeButton(R.string.dialog_words_list_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(BOOK_WORDS_DIALOG_CODE);
                    }
                }).setItems(cc, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        Word[] result = wordSet.toArray(new Word[wordSet.size()]);
                        selectedWord = result[item];
                        removeDialog(BOOK_WORDS_DIALOG_CODE);
                        translateSelectedWord();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        removeDialog(BOOK_WORDS_DIALOG_CODE);
                    }
                }).create();

                break;
            case DICTIONARY_TIP_DIALOG_CODE:
                View layout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dict_tip_alert, null);
                final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkBox1);

                // Ticking the box stores the flag that onCreate checks, so the tip is not shown
                // again.
                dialog = new AlertDialog.Builder(this).setView(layout).setMessage(getResources().getString(R.string.dialog_dict_tip)).setPositiveButton(R.string.button_dialog_dict_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(DICTIONARY_TIP_DIALOG_CODE);

                        if (checkBox.isChecked()) {
                            appSettings.setDictTipShown();
                        }
                    }
                }).create();

                break;
            case GOOGLE_TRANSLATOR_DIALOG_CODE:
                // The neutral button offers to install the translate app through openTranslateApp.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_title_google_translate_not_exists).setMessage(R.string.dialog_google_translate_not_exists).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(GOOGLE_TRANSLATOR_DIALOG_CODE);
                    }
                }).setNeutralButton(R.string.button_dialog_install_gt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openTranslateApp();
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
     * Memories reuse BookInfo, with the word as title and the translation as author.
     */
    private void saveTranslation(String word, String translation) {
        BookInfo info = new BookInfo();
        info.setTitle(word);
        info.setAuthor(translation);
        wordStore.saveMemoryEntry(info);
    }

    private void openGoToPage() {
        // Request code 3 is the one onActivityResult matches for the chosen page index.
        startActivityForResult(new Intent(getApplicationContext(), GoToPageActivity.class), 3);
    }

    /**
     * The history entry holds the book path, the current page index and the file's current length.
     */
    private void saveBookmark() {
        if (bookReader.hasBookInfo()) {
            File file = new File(bookReader.getBookInfo().getPath());
            history.addEntry(new BookHistoryEntry(bookReader.getBookInfo().getPath(), bookReader.getCurrentPage(), file.length()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The locale is set again before inflating, so menu titles follow the chosen language.
        LanguageOption selectedLanguage = appSettings.getLanguage();

        if (selectedLanguage != null) {
            setAppLocale(getApplicationContext(), selectedLanguage.getLocale());
        }

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu_book, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the first item of options_menu_book when a dictionary is installed, relying on
        // that item's position.
        if (isDictionaryInstalled()) {
            menu.getItem(0).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        // Back closes only the newest popup; with none open it moves the task to the background
        // instead of finishing, so the book stays loaded.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!translatorWindows.isEmpty()) {
                translatorWindows.top().dismiss();
            } else {
                moveTaskToBack(true);
            }

            result = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && translatorWindows.isEmpty()) {
            goToPreviousPage();
            result = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && translatorWindows.isEmpty()) {
            goToNextPage();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    protected String buildBookInfoMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append(bookReader.getBookInfo().getPath());
        sb.append(lineSeparator).append(lineSeparator);
        // Shows the page as 1-based current over total, for example "Page: 6/120".
        sb.append(getResources().getString(R.string.book_info_page)).append(": ").append(String.valueOf(bookReader.getCurrentPage() + 1)).append("/").append(String.valueOf(bookReader.getPageCount())).append(lineSeparator);
        sb.append(getResources().getString(R.string.book_info_size)).append(": ").append(bookReader.getFileSizeText()).append(lineSeparator);
        sb.append(getResources().getString(R.string.book_info_encoding)).append(": ").append(bookReader.getEncoding());
        return sb.toString();
    }

    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 3 returns the page chosen in GoToPageActivity, with 0 as the default index;
        // windows and tips are cleared before the jump.
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                translatorWindows.dismissAll();
                clearTipViews();
                bookReader.setCurrentPage(data.getIntExtra("PAGE_INDEX", 0));
                showCurrentPage();
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {

                if (data.getStringExtra("RESULT_PATH") != null) {
                    getIntent().putExtra("RESULT_PATH", data.getStringExtra("RESULT_PATH"));
                    getIntent().putExtra("RESULT_TYPE", data.getStringExtra("RESULT_TYPE"));
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The size is stored as a string and parsed. Only the reader is updated here; the text
        // view takes the new size from the reader when showCurrentPage next runs.
        if (key.equals("bookTextSize")) {
            String value = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("bookTextSize", null);
            int textSize = Integer.valueOf(value);
            bookReader.setTextSize(textSize);
        }
    }

    private boolean shouldPlayOnTranslate() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("playOnTranslate", false);
    }

    /**
     * The setting holds tenths: "7" becomes 0.7f for the window's screenBrightness, where 1 is
     * full brightness.
     */
    private float getBrightness() {
        String value = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("brightness", getResources().getString(R.string.setting_default_brightness));
        int brightness = Integer.valueOf(value);
        return (float) brightness / 10;
    }

    private void applyBrightness() {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = getBrightness();
        getWindow().setAttributes(layoutParams);
    }
    boolean nightMode;

    /**
     * Reads the night mode preference, then recolours the background, buttons and text for the
     * chosen theme.
     */
    private void applyTheme() {
        nightMode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("nightMode", false);

        if (!nightMode) {
            rootLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.page_bg));
            prevButton.setImageResource(R.drawable.prev_page_btn);
            nextButton.setImageResource(R.drawable.next_page_btn);
            textView.setTextColor(Color.parseColor("#000000"));
            pageNumberView.setTextColor(Color.parseColor("#757575"));
            menuButton.setImageResource(R.drawable.menudots);
        } else {
            rootLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.nightmode_bg));
            prevButton.setImageResource(R.drawable.prev_page_btn2);
            nextButton.setImageResource(R.drawable.next_page_btn2);
            textView.setTextColor(Color.parseColor("#e7e7e7"));
            pageNumberView.setTextColor(Color.parseColor("#858383"));
            menuButton.setImageResource(R.drawable.menudots_white);
        }

        // Tips use 70% of the book text size, so a size of 20 gives 14; existing tips are updated
        // below along with the builder.
        tipViewFactory.setNightMode(nightMode);
        tipViewFactory.setTextSize((float) (bookReader.getTextSize() * 0.7));

        for(Map.Entry<Integer, MiniDictionaryView> entry : tipViews.entrySet()) {
            entry.getValue().setTextSize(tipViewFactory.getTextSize());
            entry.getValue().setNightMode(nightMode);

            // A background colour is copied only when the builder has one set.
            if (tipViewFactory.getBackgroundColor() != null) {
                entry.getValue().setBackgroundColor(tipViewFactory.getBackgroundColor());
            }
        }
    }

    /**
     * Used to hide all tips while text is being selected and to show them again afterwards.
     */
    private void setTipsVisibility(int visibility) {
        for(Map.Entry<Integer, MiniDictionaryView> entry : tipViews.entrySet()) {
            entry.getValue().setVisibility(visibility);
        }    
    }

    /**
     * The tip is keyed by offset c; the word itself is not used here.
     */
    private MiniDictionaryView addTipView(String word, int c, int x, int y, String text) {
        MiniDictionaryView tipView;
        if (tipViews.containsKey(c)) {
            tipView = tipViews.get(c);
        } else {
            tipView = tipViewFactory.build();
            tipViews.put(c, tipView);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = x;
            // The tip sits half a line above the word's line top: line top 200 and line height 40
            // give a top margin of 180.
            params.topMargin = y - (tipViewFactory.build().getLineHeight()/2);

            textContainer.addView(tipView, params);
        }

        // Only the part before the first ", " is shown, so "house, home" shows "house".
        tipView.setText(text.split(", ")[0]);

        // Clearing the previous tip first means at most one tip is highlighted.
        if (newestTipView != null && newestTipView != tipView) {
            newestTipView.setNewestTipHighlight(false);
        }

        if (highlightNewest) {
            tipView.setNewestTipHighlight(true);
        }

        newestTipView = tipView;
        return tipView;
    }

    private void clearTipViews() {
        for(Map.Entry<Integer, MiniDictionaryView> entry : tipViews.entrySet()) {
            textContainer.removeView(entry.getValue());
        }

        tipViews.clear();
        newestTipView = null;
    }

    private void translateSelectedWord() {
        // Does nothing unless the lookup has finished and returns a result.
        if (wordLookup.isFinished()) {
            Stemmer translation = wordLookup.lookup(selectedWord.getWord());

            if (translation != null) {
                // A result with a definition opens the dictionary window; one without opens the
                // online translation window.
                if (translation.hasDefinition()) {
                    showTranslatorWindow(selectedWord.getX(), selectedWord.getY(), translation);
                } else {
                    showGoogleTranslateWindow(selectedWord.getX(), selectedWord.getY(), translation);
                }

                // Speech runs on its own thread so the tap returns at once.
                if (shouldPlayOnTranslate()) {
                    new Thread(new SpeakTranslationTask(translation)).start();
                }
            }
        }
    }

    private void showTranslatorWindow(int x, int y, Stemmer stemmer) {
        // The window gets the speech engine only after initialisation has succeeded.
        final TranslatorWindow window = new TranslatorWindow(this, ttsReady ? tts : null);
        translatorWindows.add(window, selectedWord);
        window.setOnline(isNetworkAvailable());
        window.setTextSize(bookReader.getTextSize());
        window.setListener(new TranslatorWindow.DismissListener() {
            @Override
            public void onDismiss(String translation) {
                // A null translation means nothing was chosen. Otherwise a tip is added at the
                // word, and the translation is stored with the page's paragraph, the book position
                // and the surrounding sentence.
                if (translation != null) {
                    Word word = translatorWindows.get(window);
                    addTipView(word.getWord(), word.getOffset(), word.getX(), word.getY(), translation);
                    int pageBreak = bookReader.getBookInfo().getPage(bookReader.getCurrentPage()).getParagraph();
                    // The page start plus the word's page offset gives the book position: a page
                    // starting at 5000 with the word at 12 stores 5012.
                    int pageOffset = bookReader.getBookInfo().getPage(bookReader.getCurrentPage()).getStart() + word.getOffset();
                    pageTranslator.storeDefinition(word.getWord().toLowerCase(), translation, pageBreak, pageOffset, getContextText(word.getOffset(), word.getOffset()));

                    if (saveToMemories) {
                        saveTranslation(word.getWord().toLowerCase(), translation);
                    }
                }

                // The window leaves the stack whether or not a translation was chosen, so Back and
                // the volume keys treat it as closed.
                translatorWindows.remove(window);
            }

        });

        // The sentence button opens the translate app with the sentence around selectedWord and
        // then closes this window.
        window.setOnTranslateClickListener(new SentenceTranslateListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                window.dismiss();
            }
        });

        // Entries are added in order: the original word, then its alternative, then child entries
        // that have definitions. All of them share the saved translation looked up for the
        // original headword.
        String headword = stemmer.getOriginal().getHeadword();
        String translation = stemmer.getOriginal().hasDefinition() ? stemmer.getOriginal().getDefinition().describe() : null;
        String pronunciation = stemmer.getOriginal().getNote();
        String savedTranslation = this.pageTranslator.lookupWord(headword);
        window.addWord(headword, pronunciation, translation, savedTranslation, translatorCallback);

        if (stemmer.getAlternative() != null) {
            window.addWord(stemmer.getAlternative().getHeadword(), stemmer.getAlternative().getNote(), stemmer.getAlternative().getDefinition().describe(), savedTranslation, translatorCallback);
        }

        if (stemmer.getChildren() != null) {
            ArrayList<Stemmer> properWords = stemmer.getChildren();

            for (int i = 0; i < properWords.size(); i++) {
                Stemmer word = properWords.get(i);

                if (word.getOriginal().hasDefinition()) {
                    window.addWord(word.getOriginal().getHeadword(), word.getOriginal().getNote(), word.getOriginal().getDefinition().describe(), savedTranslation, translatorCallback);
                }
            }
        }

        // Adds every phrase from the current lookup whose words include this result.
        List<LookupEntry> phraseList = wordLookup.getEntries();

        for (int i = 0; i < phraseList.size(); i++) {
            LookupEntry entry = phraseList.get(i);

            if (entry.getWordLookups().contains(stemmer)) {
                window.addPhrase(entry.getPhrase(), entry.getTranslation());
            }
        }

        // Popup sizes work in window pixels, excluding the action bar height; the bar is added
        // back when the window is shown.
        int screenWidth = getWindow().getDecorView().getWidth();
        int screenHeight = getWindow().getDecorView().getHeight() - getActionBarHeight();

        // The size bounds are 250 dp and 500 dp, each capped by the screen. At density 2 on a 1080
        // px wide screen they become 500 and 1000 px.
        int windowMinWidth = Math.min((int) (250 * displayMetrics.density), screenWidth);
        int windowMaxWidth = Math.min((int) (500 * displayMetrics.density), screenWidth);
        int windowMaxHeight = Math.min((int) (500 * displayMetrics.density), screenHeight);
        int windowMinHeight = Math.min((int) (250 * displayMetrics.density), screenHeight);

        // The width is the window's own maximum limited to 90% of the screen and the 500 dp bound,
        // then raised to at least 250 dp. Wanting 1200 px on a 1080 px screen gives 972.
        int width = Math.max(Math.min(Math.min(window.getMaxWidth(), (int) Math.round(screenWidth * 0.9)), windowMaxWidth), windowMinWidth);
        // The popup starts a third of its width left of the word and is pushed back inside when it
        // would run off either edge.
        int pointedItemX = Math.max(0, viewerLeft + x - width / 3);

        if (pointedItemX + width > screenWidth) {
            pointedItemX = screenWidth - width;
        }

        PopupPosition positionY;

        // A word in the upper half gets the popup below it; one in the lower half gets it above.
        if (viewerTop + y < screenHeight / 2) {
            positionY = PopupPosition.UNDER;
        } else {
            positionY = PopupPosition.OVER;
        }

        int availableHeightForPopup;
        int pointedItemY;

        if (positionY == PopupPosition.UNDER) {
            // Below the word, the room left is the space under its line top minus two and a half
            // line heights, and the popup starts 1.5 lines below the line top. Line height 40, y
            // 300 and screen height 1800 give 1400 px of room starting at 360.
            availableHeightForPopup = screenHeight - (viewerTop + y) - textView.getLineHeight() - (int) (textView.getLineHeight() * 1.5);
            pointedItemY = viewerTop + y + (int) (textView.getLineHeight() * 1.5);
        } else {
            availableHeightForPopup = viewerTop + y;
            pointedItemY = 0;
        }

        window.getContentView().measure(windowMinWidth, 10000);
        // Both heights come from measuring with a 10000 px limit, so they reflect the full
        // content.
        int maxContentHeight = window.getContentView().getMeasuredHeight();
        int maxDocumentHeight = window.measureHeight(10000);

        // If the content fits the available room, its smaller natural height is used; otherwise
        // the popup takes all of the room. The result is then clamped between the 250 dp and 500
        // dp bounds, for example content 600 with room 900 gives 600.
        int height = Math.max(Math.min(maxContentHeight < availableHeightForPopup || maxDocumentHeight < availableHeightForPopup  ? Math.min(maxContentHeight, maxDocumentHeight) : availableHeightForPopup, windowMaxHeight), windowMinHeight);
        window.setWidth((int) Math.round(width * 1.1));
        window.setHeight(height);

        // Above the word, the popup's bottom edge sits at the word's line top.
        if (positionY == PopupPosition.OVER) {
            pointedItemY = viewerTop + y - height;
        }

        window.setClippingEnabled(true);
        // The action bar height is added because the y values were computed without it.
        window.showAtLocation(contentView, Gravity.NO_GRAVITY, pointedItemX, pointedItemY + getActionBarHeight());
        popupPosition = positionY;
    }

    /**
     * Same placement and dismiss handling as the dictionary window, but sized for a single online
     * result.
     */
    private void showGoogleTranslateWindow(int x, int y, final Stemmer stemmer) {
        final TranslatorWindow window = new TranslatorWindow(this, ttsReady ? tts : null);
        translatorWindows.add(window, selectedWord);
        window.setTextSize(bookReader.getTextSize());
        window.setListener(new TranslatorWindow.DismissListener() {
            @Override
            public void onDismiss(String translation) {
                // An online lookup still running for this window is interrupted when the window
                // closes.
                if (gTranslateThread != null && gTranslateThread.isAlive()) {
                    gTranslateThread.interrupt();
                }

                if (translation != null) {
                    Word word = translatorWindows.get(window);
                    addTipView(word.getWord(), word.getOffset(), word.getX(), word.getY(), translation);
                    int pageBreak = bookReader.getBookInfo().getPage(bookReader.getCurrentPage()).getParagraph();
                    int pageOffset = bookReader.getBookInfo().getPage(bookReader.getCurrentPage()).getStart() + word.getOffset();
                    pageTranslator.storeDefinition(word.getWord().toLowerCase(), translation, pageBreak, pageOffset, getContextText(word.getOffset(), word.getOffset()));

                    if (saveToMemories) {
                        saveTranslation(word.getWord().toLowerCase(), translation);
                    }
                }

                translatorWindows.remove(window);
            }

        });

        window.setOnTranslateClickListener(new SentenceTranslateListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                window.dismiss();
            }
        });

        window.showTitle(getResources().getString(R.string.dialog_gtranslate_title));
        window.showLoader();
        // The handler is created on the UI thread when the Runnable is built, so the window is
        // filled there. Message 0 carries a result in the results field, and message 1 reports an
        // empty list or an error.
        gTranslateThread = new Thread(new Runnable() {
            private List<com.garvevio.enreaderpro.translate.TranslationResult> results = null;
            private Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        // Only the first translation result is shown.
                        window.addWord(results.get(0).getOriginal(), null, results.get(0).getTranslated(), null, translatorCallback);
                    } else if (msg.what == 1) {
                        window.showError(getResources().getString(R.string.dialog_no_connection));
                    }
                }

            };

            @Override
            public void run() {
                new GoogleTranslator().translate(new String[] { stemmer.getOriginal().getHeadword() }, "en", appSettings.getLanguage().getCode(), new GoogleTranslator.TranslationListener() {
                    @Override
                    public void onResult(ArrayList<com.garvevio.enreaderpro.translate.TranslationResult> list) {
                        if (list.size() > 0) {
                            results = list;
                            handler.sendEmptyMessage(0);
                        } else {
                            handler.sendEmptyMessage(1);
                        }
                    }

                    @Override
                    public void onError() {
                        handler.sendEmptyMessage(1);
                    }

                });
            }

        });

        int screenWidth = getWindow().getDecorView().getWidth();
        int screenHeight = getWindow().getDecorView().getHeight() - getActionBarHeight();
        int windowMinWidth = Math.min((int) (250 * displayMetrics.density), screenWidth);
        int windowMinHeight = Math.min((int) (250 * displayMetrics.density), screenHeight);
        // The width is fixed at the 250 dp minimum, limited to 90% of the screen.
        int width = Math.min(windowMinWidth, (int) Math.round(screenWidth * 0.9));
        int pointedItemX = Math.max(0, viewerLeft + x - width / 3);

        if (pointedItemX + width > screenWidth) {
            pointedItemX = screenWidth - width;
        }

        PopupPosition positionY;

        if (viewerTop + y < screenHeight / 2) {
            positionY = PopupPosition.UNDER;
        } else {
            positionY = PopupPosition.OVER;
        }

        int availableHeightForPopup;
        int pointedItemY;

        if (positionY == PopupPosition.UNDER) {
            availableHeightForPopup = screenHeight - (viewerTop + y) - textView.getLineHeight() - (int) (textView.getLineHeight() * 1.5);
            pointedItemY = viewerTop + y + (int) (textView.getLineHeight() * 1.5);
        } else {
            availableHeightForPopup = viewerTop + y;
            pointedItemY = 0;
        }

        // The height is at most 250 dp and shrinks to the room available when there is less.
        int height = Math.min(availableHeightForPopup, windowMinHeight);
        window.setWidth((int) Math.round(width * 1.1));
        window.setHeight(height);

        if (positionY == PopupPosition.OVER) {
            pointedItemY = viewerTop + y - height;
        }

        window.setClippingEnabled(true);
        window.showAtLocation(contentView, Gravity.NO_GRAVITY, pointedItemX, pointedItemY + getActionBarHeight());
        // The lookup starts only after the window is shown, so its result always has a visible
        // window to fill.
        gTranslateThread.start();
        popupPosition = positionY;
    }
    
    class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A negative x velocity is a leftward swipe and goes forward; any other fling,
            // including a purely vertical one, goes back.
            if (velocityX < 0) {
                goToNextPage();
            } else {
                goToPreviousPage();
            }

            return true;
        }
    }

    private class WordTouchListener implements View.OnTouchListener {
        private final GestureDetectorCompat gestureDetector;
    
        public WordTouchListener(GestureDetectorCompat gestureDetector) {
            this.gestureDetector = gestureDetector;
        }

        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            // Gestures are ignored while a selection is active. Returning false lets the view
            // continue its own touch handling.
            if (!selectionCallback.isSelecting()) {
                gestureDetector.onTouchEvent(motionEvent);
            }

            return false;
        }
    }
    
    /**
     * Handles taps and flings on the text view itself; flings behave exactly as in FlingListener.
     */
    class WordTapListener extends GestureDetector.SimpleOnGestureListener {
        private final View view;

        public WordTapListener(View view) {
            this.view = view;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            handleTap(view, event);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (velocityX < 0) {
                goToNextPage();
            } else {
                goToPreviousPage();
            }

            return true;
        }

        private void handleTap(View view, MotionEvent event) {
            TextView widget = (TextView) view;
            Layout layout = widget.getLayout();
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Only the single line under the tap is searched, and the set keeps the loop shape for
            // one line index.
            Set<Integer> lines = new HashSet<Integer>();
            lines.add(layout.getLineForVertical(y));
            Iterator<Integer> li = lines.iterator();
            LinkedHashSet<Word> words = new LinkedHashSet<Word>();

            while (li.hasNext()) {
                int lineIndex = li.next();
                LinkedHashSet<Word> wordList = findWordsAtLine(x, y, lineIndex, widget);
                words.addAll(wordList);
            }

            // Several candidates open the words dialog, one is translated at once, and none does
            // nothing apart from restarting the screen timeout.
            if (words.size() > 1) {
                wordSet = words;
                showDialog(BOOK_WORDS_DIALOG_CODE);
            } else if (words.size() == 1) {
                selectedWord = words.iterator().next();
                translateSelectedWord();
            }

            keepScreenOn(240000);
        }

    }

    enum PopupPosition { OVER, UNDER };

    class SentenceTranslateListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The last offset passed is the word's final character, so a five-letter word at 40
            // sends 40 to 44.
            openGoogleTranslate(getContextText(selectedWord.getOffset(), selectedWord.getOffset() + selectedWord.getWord().length() - 1));
        }
    }

    private class SelectionCallback implements ActionMode.Callback {
        private boolean selecting = false;

        public boolean isSelecting() {
            return selecting;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Tips are hidden for the whole selection and shown again in onDestroyActionMode;
            // selectAll is removed from the menu.
            selecting = true;
            mode.getMenuInflater().inflate(R.menu.style_menu, menu);
            menu.removeItem(android.R.id.selectAll);
            setTipsVisibility(View.INVISIBLE);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false; 
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result;
            int start = textView.getSelectionStart();
            int end = textView.getSelectionEnd();

            switch (item.getItemId()) {
                // One action translates only the selected text; the other translates the whole
                // sentence around the selection.
                case R.id.google_translate:
                    openGoogleTranslate(textView.getText().subSequence(start, end).toString());
                    result = true;
                    break;
                case R.id.google_translate_s:
                    openGoogleTranslate(getContextText(start, end));
                    result = true;
                    break;
                default:
                    result = false;
            }

            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            selecting = false;
            setTipsVisibility(View.VISIBLE);
        }

    }

    private class SpeakTranslationTask implements Runnable {
        private Stemmer translation;

        public SpeakTranslationTask(Stemmer translation) {
            this.translation = translation;
        }

        @Override
        public void run() {
            // With the engine ready, the headword is spoken after 100 ms on speechTimer, and
            // QUEUE_ADD queues it behind earlier speech. Otherwise SpeechPlayer plays the result.
            if (ttsReady) {
                speechTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        tts.speak(translation.getOriginal().getHeadword(), TextToSpeech.QUEUE_ADD, null);
                    }
                }, 100);
            } else {
                SpeechPlayer speech = new SpeechPlayer(getApplicationContext());
                speech.play(translation);
            }
        }

    }

    /**
     * The map gives the word for each open window, and the list keeps their opening order so top
     * returns the newest window for Back.
     */
    private class TranslatorWindowStack {
        private Map<TranslatorWindow, Word> wordByWindow = new HashMap<TranslatorWindow, Word>();
        private List<TranslatorWindow> windowOrder = new LinkedList<TranslatorWindow>();

        public void add(TranslatorWindow window, Word word) {
            wordByWindow.put(window, word);
            windowOrder.add(window);
        }

        public void dismissAll() {
            // Iterates over a copy of the keys, so remove may run on the map while the loop is
            // going.
            for (TranslatorWindow window : new ArrayList<TranslatorWindow>(wordByWindow.keySet())) {
                window.dismiss();
            }
        }

        public Word get(TranslatorWindow window) {
            return wordByWindow.get(window);
        }

        public boolean isEmpty() {
            return wordByWindow.isEmpty();
        }

        public void remove(TranslatorWindow window) {
            wordByWindow.remove(window);
            windowOrder.remove(window);
        }

        public TranslatorWindow top() {
            // Returns null when no window is open; onKeyDown calls it only after isEmpty is false.
            return windowOrder.isEmpty() ? null : windowOrder.get(windowOrder.size() - 1);
        }

    }

    private class PageTranslationLoader implements Runnable {
        /** The thread running this loader; set when it starts. */
        private Thread thread = null;

        /**
         * Created on the UI thread together with the loader in showCurrentPage, so tips are added
         * on the UI thread. A page not yet laid out gets no tips, and neither does a page that a
         * later loader has taken over.
         */
        private Handler resultHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (thread != translateThread) {
                    return;
                }
                TranslationResult result = (TranslationResult) msg.obj;
                Stemmer translation = result.translation;
                String translationText = result.text;
                
                if (textView != null) {
                    Layout l = textView.getLayout();
                    
                    if (l != null) {
                        // Tips from the loader are placed at the match's x and its line top plus
                        // half the vertical margin, and they never take the newest highlight.
                        int lineNum = l.getLineForOffset(translation.getOffset());
                        addTipView(translation.getOriginal().getHeadword(), translation.getOffset(), (int) l.getPrimaryHorizontal(translation.getOffset()), l.getLineTop(lineNum) + bookReader.getVerticalMargin()/2, translationText).setNewestTipHighlight(false);
                    }
                }
            }
        };

        @Override
        public void run() {
            // Recorded so the handler can tell whether this loader is still translateThread.
            thread = Thread.currentThread();
            try {
                // The progress bar restarts for the page, and search finds the matches on the text
                // that showCurrentPage handed to the lookup.
                progressBar.reset();
                wordLookup.search();

                // With removeTranslations on, saved tips are not restored and the bar goes
                // straight to complete.
                if (!removeTranslations) {
                    int stepCount = wordLookup.getMatches().size();
                    int step = 0;

                    for (Stemmer w : wordLookup.getMatches()) {
                        step++;
                        // The key matches what storeDefinition received: the lowercase word, the
                        // page's paragraph, and the page start plus the match offset.
                        String d = pageTranslator.lookupDefinition(w.getOriginal().lowercase(), bookReader.getBookInfo().getPage(bookReader.getCurrentPage()).getParagraph(), bookReader.getBookInfo().getPage(bookReader.getCurrentPage()).getStart() + w.getOffset());

                        if (d != null) {
                            Message msg = resultHandler.obtainMessage();
                            msg.obj = new TranslationResult(w, d);
                            resultHandler.sendMessage(msg);
                        }
    
                        // Progress fills the last third of the bar: the 5th of 10 matches gives 66
                        // + 500 / 10 / 3 = 82, and the 10th gives 99. stepCount is at least 1
                        // whenever the loop runs.
                        progressBar.setProgress(33*2 + step * 100 / stepCount / 3);
    
                        // Interruption is checked after each match. An interrupted load ends
                        // without complete().
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException();
                        }
                    }
                }

                progressBar.complete();
            } catch (InterruptedException e) {
            }
        }

    }
    
    /**
     * Carries a match and its saved translation from the loader thread to the UI handler in
     * Message.obj.
     */
    private static class TranslationResult {
        final Stemmer translation;
        final String text;
    
        TranslationResult(Stemmer translation, String text) {
            this.translation = translation;
            this.text = text;
        }
    
    }
    
    /**
     * A tapped word: its offset in the page text, the x of its first character, and its line top
     * plus half the vertical margin.
     */
    private static class Word {
        private final String word;
        private final int offset;
        private final int x;
        private final int y;

        public Word(String word, int offset, int x, int y) {
            this.word = word;
            this.offset = offset;
            this.x = x;
            this.y = y;
        }

        public String getWord() {
            return word;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getOffset() {
            return offset;
        }

    }

    /**
     * Called from onCreate before setContentView, because requestWindowFeature must come first.
     */
    private void setupFullscreen() {
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

}
