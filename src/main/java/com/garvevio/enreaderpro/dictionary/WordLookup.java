package com.garvevio.enreaderpro.dictionary;

import android.app.ProgressDialog;
import android.content.Context;

import com.garvevio.enreaderpro.stemming.Stemmer;
import com.garvevio.enreaderpro.storage.WordStore;
import com.garvevio.enreaderpro.ui.components.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs two passes over the text given to setText: single-word lookups first, then phrase lookups.
 * Both pass positions in lowerText between them. Every loop stops with InterruptedException once
 * the thread is interrupted or cancel() has been called since the last setText.
 */
public class WordLookup {

	/*
	 * Lower-case, normalized text.
	 */
	protected String lowerText = null;

	/*
	 * Lower-case, cleaned text.
	 */
	protected String cleanText = null;

	/*
	 * List of matches.
	 */
	protected List<Stemmer> matches = null;

	/*
	 * Tracks stemmed instances of words.
	 */
	protected HashMap<String, Stemmer> wordCache = new HashMap<String, Stemmer>();

	private ArrayList<LookupEntry> entries = null;

	/*
	 * Progress dialog to update, if any.
	 */
	protected ProgressDialog progressDialog = null;

	/*
	 * Progress bar to update, if any.
	 */
	private ProgressBar progressBar = null;

	/*
	 * Used to indicate lookup completion.
	 */
	private boolean finished = false;

	/*
	 * Used to pass messages up to listeners.
	 */
	private LookupListener listener = null;

	/*
	 * Used to cancel lookup.
	 */
	private volatile boolean cancelled = false;

	/* Keeps track of our context. */
	private final Context context;

	/* The index to search. */
	private final WordStore index;

	/**
	 * Constructs a definition lookup engine for the provided index.
	 * 
	 * @param context
	 *            the context to use
	 * @param index
	 *            the index to search
	 */
	public WordLookup(Context context, WordStore index) {
		this.context = context;
		this.index = index;
	}

	/**
	 * Sets the text to analyze.
	 * 
	 * @param text
	 *            the text to analyze
	 */
	public void setText(String text) {
		// A null text throws here. lowerText keeps the original spacing because word ranks and
		// phrase matches are offsets into it. cleanText is only used for splitting into words.
		lowerText = text.toLowerCase();

		// Clean up any escaped apostrophes.
		cleanText = lowerText.replace("\\`", "'");
		// String.replace is literal, not regex, so these match a backslash followed by the quote
		// character.
		cleanText = cleanText.replace("\\’", "'");

		// Mash multiple whitespaces into single spaces.
		cleanText = cleanText.replaceAll("[\\s]+", " ");

		// Mash spaces around hyphens into a single space.
		cleanText = cleanText.replaceAll("( - )+", " ");
		// The " - " pass must run first, so "a - b" becomes "a b" rather than leaving a stray
		// hyphen. Hyphens inside words, as in "well-known", survive all three passes.
		cleanText = cleanText.replaceAll("(- )+", " ");
		cleanText = cleanText.replaceAll("( -)+", " ");

		// Convert unwanted characters to spaces.
		cleanText = cleanText.replaceAll("[^\\w\\d\\.\\!\\?\\-'`]+", " ");
		cleanText = cleanText.replaceAll("[\\s]+", " ");

		// getMatches() returns null until the next search. entries and wordCache keep their
		// previous contents.
		matches = null;
		// A new text ends an earlier cancel, so its search runs.
		cancelled = false;
	}

	/**
	 * Gets word lookups.
	 * 
	 * @return word lookups
	 */
	public List<Stemmer> getMatches() {
		return matches;
	}

	/**
	 * Gets phrase lookups.
	 * 
	 * @return phrase lookups
	 */
	public ArrayList<LookupEntry> getEntries() {
		return entries;
	}

	/**
	 * Performs the search.
	 */
	public synchronized void search() throws InterruptedException {
		// finished is set true only after both passes finish, so it stays false after a cancelled
		// or interrupted search.
		setFinished(false);

		// Look-up the individual words in the input text.
		matches = resolveWords();

		if (Thread.currentThread().isInterrupted() || cancelled) {
			throw new InterruptedException();
		}

		// Look-up phrases that may occur in the input text.
		entries = collectEntries();

		setFinished(true);
		if (listener != null) {
			listener.onFinished();
		}
	}

	/**
	 * Looks up all the words in the input text.
	 */
	private List<Stemmer> resolveWords() throws InterruptedException {
		List<Stemmer> result = splitWords();

		for (int i = 0; i < result.size(); i++) {

			if (Thread.currentThread().isInterrupted() || cancelled) {
				throw new InterruptedException();
			}

			Stemmer word = result.get(i);

			// First, try looking up the unstemmed, lower-case version of the
			// word.
			String h = word.getOriginal().lowercase();
			WordStore.WordEntry entry = index.findWord(h);
			Definition d = new Definition(entry != null ? entry.getTranslation() : null, context);
			String note = (entry != null) ? (entry.getPron()) : null;

			// If necessary, try again with unstemmed, capitalized version of
			// the word.
			if (!d.isValid()) {
				h = word.getOriginal().capitalized();
				entry = index.findWord(h);
				d = new Definition(entry != null ? entry.getTranslation() : null, context);
				note = (entry != null) ? (entry.getPron()) : null;
			}

			WordStore.WordEntry secondaryEntry = null;

			if (d.isValid()) {
				// Store the found definition on the original word.
				word.getOriginal().setHeadword(h);
				word.getOriginal().setDefinition(d);
				word.setPreferred(false);
				word.getOriginal().setNote(note);

				if (d.hasInflection()) {
					// An inflected definition points at its base word. That word is looked up
					// exactly as given, with no capitalized retry.
					secondaryEntry = index.findWord(d.getInflection().getWord());
					Definition secondaryDefinition = new Definition(secondaryEntry != null ? secondaryEntry
							.getTranslation() : null, context);

					if (secondaryDefinition.isValid()) {
						Headword alternative = new Headword(d.getInflection().getWord());
						alternative.setDefinition(secondaryDefinition);
						if (secondaryEntry != null) {
							alternative.setNote(secondaryEntry.getPron());
						}
						word.setAlternative(alternative);
					}
				}
			}

			// Does the word have stems?
			if (word.getAlternative() == null && word.getStems().size() > 0) {
				ArrayList<Headword> stems = word.getStems();
				for (int j = 0; j < stems.size(); j++) {

					if (Thread.currentThread().isInterrupted() || cancelled) {
						throw new InterruptedException();
					}

					// Is the current stem in the dictionary?
					WordStore.WordEntry entry1 = null;
					String stemNote = null;
					entry1 = index.findWord(stems.get(j).lowercase());
					Definition d1 = new Definition(entry1 != null ? entry1.getTranslation() : null, context);
					stemNote = (entry1 != null) ? (entry1.getPron()) : null;

					if (!d1.isValid()) {
						// If necessary, try again with the capitalized
						// version of the stem.
						entry1 = index.findWord(stems.get(j).capitalized());
						d1 = new Definition(entry1 != null ? entry1.getTranslation() : null, context);
						stemNote = (entry1 != null) ? (entry1.getPron()) : null;
					}
					if (d1.isValid()) {
						// Yes, use the stem as the alternative.
						Headword stemmedWord = new Headword(stems.get(j).lowercase());
						stemmedWord.setDefinition(d1);
						stemmedWord.setNote(stemNote);
						word.setAlternative(stemmedWord);
						break;
					}
				}
			}

			// Compared case-insensitively, so "Run" and "run" count as the same word.
			if ((word.getAlternative() != null)
					&& (word.getOriginal().lowercase().equals(word.getAlternative().lowercase()))) {
				// Drop an alternative identical to the original word.
				word.setAlternative(null);
			}

			// Keyed by lowercase stem. A word that repeats overwrites the earlier entry, so the
			// last occurrence is cached.
			wordCache.put(word.getStem().lowercase(), word);

			// Give the user a warm, fuzzy sense of progress.
			updateProgress(((float) i / (float) result.size() * 100f) / 3f);
		}

		return result;
	}

	/**
	 * Looks up all the phrases in the input text.
	 */

	private ArrayList<LookupEntry> collectEntries() throws InterruptedException {
		ArrayList<LookupEntry> lookups = new ArrayList<LookupEntry>();

		List<IndexedLabel> phraseGroups = index.getPhraseGroups();

		ArrayList<Integer> groupIndexes = new ArrayList<Integer>();

		// A null group index is always searched.
		groupIndexes.add(null);

		// Determine which groups are associated with phrases occurring in our
		// text.
		for (int i = 0; i < phraseGroups.size(); i++) {

			if (Thread.currentThread().isInterrupted() || cancelled) {
				throw new InterruptedException();
			}

			IndexedLabel label = phraseGroups.get(i);

			// Start our whole phrase match with a non-alpha character to
			// eliminate false hits. E.g., don't want infinitive ending
			// "r anyone" to appear in "Sir Anyone".

			if (Pattern.compile("[^a-zA-Z]" + label.getLabel()).matcher(lowerText).find()) {
				groupIndexes.add(label.getIndex());
			}
		}

		for (int j = 0; j < groupIndexes.size(); j++) {

			if (Thread.currentThread().isInterrupted() || cancelled) {
				throw new InterruptedException();
			}

			ArrayList<LookupEntry> phrases = index.getPhrases(groupIndexes.get(j));

			for (int i = 0; i < phrases.size(); i++) {

				if (Thread.currentThread().isInterrupted() || cancelled) {
					throw new InterruptedException();
				}

				LookupEntry phrase = phrases.get(i);

				// Ensure that the lookup string actually appears somewhere in
				// our text.

				Pattern p = null;

				// isRegexp must have been set through setRegexp. A null value throws here.
				if (phrase.isRegexp().booleanValue()) {
					// Regexp phrases only need a non-alpha character before
					// the match.

					p = Pattern.compile("[^a-z]{1}" + phrase.getPattern());

				} else {
					// Surround the match with non-alpha characters to
					// eliminate false hits. E.g., don't want "be" to appear
					// in "before".

					p = Pattern.compile("[^a-z]{1}" + phrase.getPattern() + "[^a-z]{1}");
				}

				// Matched against lowerText, the same string the word ranks index into.
				Matcher m = p.matcher(lowerText);

				boolean isContained = false;

				while (m.find()) {

					if (Thread.currentThread().isInterrupted() || cancelled) {
						throw new InterruptedException();
					}

					isContained = true;

					// Attach any applicable word lookups.
					for (int k = 0; k < matches.size(); k++) {

						if (Thread.currentThread().isInterrupted() || cancelled) {
							throw new InterruptedException();
						}

						Stemmer wordLookup = matches.get(k);
						// m.start() is the leading non-letter character, not the first letter
						// of the phrase; m.end() is past the match, where the next word may start.
						if ((wordLookup.getOffset() != null) && (m.start() <= wordLookup.getOffset().intValue())
								&& (wordLookup.getOffset().intValue() < m.end())) {
							phrase.addWordLookup(wordLookup);
						}
					}
				}

				// The pattern is no longer needed, so clear it out.
				phrase.setPattern(null);

				if (isContained) {
					lookups.add(phrase);
				}
			}

			// Give the user more warm, fuzzy sense of progress.
			updateProgress(50f + (((float) j / (float) groupIndexes.size() * 100f) / 3f));
		}

		for (int i = 0; i < lookups.size(); i++) {

			if (Thread.currentThread().isInterrupted() || cancelled) {
				throw new InterruptedException();
			}

			LookupEntry phrase = lookups.get(i);
			// Only phrases actually found in the text are loaded.
			index.loadPhrase(phrase);
		}

		return lookups;
	}

	/**
	 * Updates the progress display by the provided percent amount.
	 * 
	 * @param value
	 *            the percent of completion
	 */
	private void updateProgress(float value) {

		int percent = Math.round(value);

		if (progressDialog != null) {
			progressDialog.setProgress(percent);
		}

		if (progressBar != null) {
			progressBar.setProgress(percent);
		}
	}

	/**
	 * Normalizes the specified word, removing unwanted characters and a
	 * trailing possessive before it is used as a search term.
	 * 
	 * @param word
	 *            the word to normalize
	 */
	public String normalizeWord(String word) {

		// A null word throws here. Examples: "John's," becomes "John" and "it`s" becomes "it".
		// "its" is unchanged because only an apostrophe followed by s is removed.
		String normal = word.trim();

		// Remove any character other than word characters, digits, hyphens
		// and apostrophes.
		normal = normal.replaceAll("[^\\w\\d\\-'`]+", "");

		// Remove a trailing possessive 's.
		normal = normal.replaceAll("[\\'\\`][sS]$", "");

		return normal;
	}

	/**
	 * Splits the text into individual <code>Stemmer</code> objects for
	 * dictionary lookup.
	 */
	private List<Stemmer> splitWords() throws InterruptedException {
		// pos is the search start for each rank, so a repeated word gets the offset of its next
		// occurrence rather than its first.
		int pos = 0;

		List<Stemmer> wordList = new ArrayList<Stemmer>();

		// A leading space yields an empty first element, which the length check below skips.
		String[] split = cleanText.split(" ");
		for (int i = 0; i < split.length; i++) {

			if (Thread.currentThread().isInterrupted() || cancelled) {
				throw new InterruptedException();
			}

			String s = normalizeWord(split[i]);

			// Look up words marked "non-" without the prefix.
			if (s.toLowerCase().startsWith("non-")) {
				// For example, "non-smoking" is looked up as "smoking".
				s = s.substring("non-".length());
			}

			if ((s.length() > 0) && isContentWord(s)) {

				Stemmer w = Stemmer.create(s, context);
				// If s is not found, the rank is -1. indexOf treats a negative start as 0, so the
				// next search restarts from the beginning.
				w.setOffset(Integer.valueOf(lowerText.indexOf(s, pos)));
				wordList.add(w);

				// Also look up each part of a hyphenated word.
				if (s.contains("-")) {

					// Each part is both a child of the whole word and its own list entry. For
					// example, "well-known" yields "well-known", "well" and "known".
					String[] subs = s.split("\\-");

					for (int j = 0; j < subs.length; j++) {

						if (Thread.currentThread().isInterrupted() || cancelled) {
							throw new InterruptedException();
						}

						Stemmer subWord = Stemmer.create(subs[j], context);
						subWord.setOffset(Integer.valueOf(lowerText.indexOf(subWord.getStem().lowercase(), pos)));
						w.addChild(subWord);
						wordList.add(subWord);
					}
				}

				// pos moves to this word's start, not past it.
				pos = w.getOffset().intValue();
			}
		}

		return new ArrayList<Stemmer>(wordList);
	}

	/**
	 * Returns whether the specified word should be considered a <em>content</em>
	 * word and thus be submitted for lookup. Articles, "am", single letters
	 * other than "I" and numbers are not content words.
	 * 
	 * @param word
	 *            the word to examine
	 * @return <code>true</code> if the word is considered a content word
	 */
	public static boolean isContentWord(String word) {

		// Convert the word to lower case for processing.
		String lower = word.toLowerCase();

		// "I" is the only single letter that counts. All-digit words are excluded, but mixed ones
		// such as "a1" are kept.
		return ((!lower.equals("a")) && (!lower.equals("an")) && (!lower.equals("the")) && (!lower.equals("am")) && ((word
				.length() > 1) || word.toUpperCase().equals("I")))
				&& !word.matches("[\\d]+");
	}

	/**
	 * Sets the progress bar to update.
	 * 
	 * @param source
	 *            progress bar to update
	 */
	public void setProgressBar(ProgressBar source) {
		progressBar = source;
	}

	/**
	 * Finds only words cached by a search. The cache is never cleared, so results from earlier
	 * texts remain.
	 */
	public Stemmer lookup(String word) {
		  String stem = normalizeWord(word.toLowerCase());
		  if (wordCache.containsKey(stem)) {
		    return wordCache.get(stem);
		  }
		  return null;
	}

	/**
	 * @return true if the search is done.
	 */
	public boolean isFinished() {
		return finished;
	}

	private void setFinished(boolean finished) {
		this.finished = finished;
	}

	/**
	 * Cancels current lookup.
	 */
	public void cancel() {
		// setText resets the flag, so a search of a new text runs again.
		cancelled = true;
	}

	/*
	 * Interface for passing messages up from the lookup thread.
	 */
	public interface LookupListener {

		/**
		 * Invoked to indicate lookup completion
		 */
		public void onFinished();

	}

}
