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
	 * Describes the entry.
	 */
	private String lemma = null;

	/*
	 * The phrase reading.
	 */
	private String reading = null;

	/**
	 * Inserted into a regular expression unescaped, so any regex syntax in the gloss takes effect.
	 * WordLookup sets it to null after matching.
	 */
	private String gloss = null;

	/*
	 * When set, a match only needs a non-alpha character before the gloss,
	 * not after it.
	 */
	private Boolean flagged = null;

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
	 * Gets the lemma.
	 * 
	 * @return lemma
	 */
	public String getLemma() {
		return lemma;
	}

	/**
	 * Sets the lemma.
	 * 
	 * @param lemma
	 *            lemma
	 */
	public void setLemma(String lemma) {
		this.lemma = lemma;
	}

	/**
	 * Gets the phrase reading.
	 * 
	 * @return the reading
	 */
	public String getReading() {
		return reading;
	}

	/**
	 * Sets the reading.
	 * 
	 * @param reading
	 *            the reading
	 */
	public void setReading(String reading) {
		this.reading = reading;
	}

	/**
	 * Gets the phrase gloss.
	 * 
	 * @return the gloss
	 */
	public String getGloss() {
		return gloss;
	}

	/**
	 * Sets the phrase gloss.
	 * 
	 * @param gloss
	 *            the gloss
	 */
	public void setGloss(String gloss) {
		this.gloss = gloss;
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
	 * Gets the flagged condition.
	 * 
	 * @return the flagged condition.
	 */
	public Boolean getFlagged() {
		return flagged;
	}

	/**
	 * Sets the flagged condition from the specified flag.
	 * 
	 * @param flag
	 *            the flagged condition
	 */
	public void setFlagged(Integer flag) {
		// Any nonzero value means flagged. A null flag throws.
		this.flagged = Boolean.valueOf(flag.intValue() != 0);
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
