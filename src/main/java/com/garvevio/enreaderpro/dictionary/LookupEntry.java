package com.garvevio.enreaderpro.dictionary;

import com.garvevio.enreaderpro.stemming.Stemmer;

import java.util.ArrayList;

/**
 * A phrase found in the text, together with the word lookups whose positions fall inside its
 * match.
 */
public class LookupEntry {

	/*
	 * Identifying information.
	 */
	private String idText = null;
	private Integer id = null;

	private Integer position = null;

	/*
	 * The phrase text.
	 */
	private String phrase = null;

	/*
	 * The phrase translation.
	 */
	private String translation = null;

	/**
	 * Inserted into a regular expression unescaped, so any regex syntax in the pattern takes effect.
	 * WordLookup sets it to null after matching.
	 */
	private String pattern = null;

	/*
	 * When set, a match only needs a non-alpha character before the pattern,
	 * not after it.
	 */
	private Boolean regexp = null;

	@SuppressWarnings("unused")
	private Sense owner = null;

	@SuppressWarnings("unused")
	private ArrayList<Object> extras = null;

	/*
	 * Associated word lookups that occur within the phrase.
	 */
	private ArrayList<Stemmer> wordLookups = new ArrayList<Stemmer>();

	/**
	 * Constructs a phrase with the specified id.
	 */
	public LookupEntry(Integer id) {
		this.id = id;
		// id must not be null, because toString() is called on it here.
		idText = this.id.toString();
	}

	/**
	 * Gets the phrase text.
	 * 
	 * @return phrase
	 */
	public String getPhrase() {
		return phrase;
	}

	/**
	 * Sets the phrase text.
	 * 
	 * @param phrase
	 *            phrase
	 */
	public void setPhrase(String phrase) {
		this.phrase = phrase;
	}

	/**
	 * Gets the phrase translation.
	 * 
	 * @return the translation
	 */
	public String getTranslation() {
		return translation;
	}

	/**
	 * Sets the translation.
	 * 
	 * @param translation
	 *            the translation
	 */
	public void setTranslation(String translation) {
		this.translation = translation;
	}

	/**
	 * Gets the phrase pattern.
	 * 
	 * @return the pattern
	 */
	public String getPattern() {
		return pattern;
	}

	/**
	 * Sets the phrase pattern.
	 * 
	 * @param pattern
	 *            the pattern
	 */
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	/**
	 * Returns the phrase id.
	 * 
	 * @return the phrase id.
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Gets the regexp condition.
	 * 
	 * @return the regexp condition.
	 */
	public Boolean isRegexp() {
		return regexp;
	}

	/**
	 * Sets the regexp condition from the specified flag.
	 * 
	 * @param flag
	 *            the regexp condition
	 */
	public void setRegexp(Integer flag) {
		// Any nonzero value means regexp. A null flag throws.
		this.regexp = Boolean.valueOf(flag.intValue() != 0);
	}

	/**
	 * Gets word lookups.
	 * 
	 * @return word lookups
	 */
	public ArrayList<Stemmer> getWordLookups() {
		return wordLookups;
	}

	/**
	 * Adds a word lookup.
	 * 
	 * @param wordLookup
	 *            word lookup
	 */
	public void addWordLookup(Stemmer wordLookup) {
		// No duplicate check is made; the same lookup can be added again.
		wordLookups.add(wordLookup);
	}

	public class Sense {
	}
}
