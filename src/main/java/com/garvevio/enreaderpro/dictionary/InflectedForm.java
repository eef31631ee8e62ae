package com.garvevio.enreaderpro.dictionary;

import android.content.Context;

import com.garvevio.enreaderfree.R;

/**
 * Holds the base word a definition points at. The type is one of the string tags "SIMPLE_TYPE",
 * "PLURAL_TYPE", "PAST_TYPE" or "EQUAL_TYPE".
 */
public class InflectedForm {

	/*
	 * The actual word.
	 */
	private String word = null;

	/*
	 * Tracks the type of word.
	 */
	private String type = null;

	private final Context context;

	/**
	 * Constructs a word of the specified type.
	 * 
	 * @param word
	 *            the word to store
	 * @param type
	 *            the type of the word
	 */
	public InflectedForm(String word, String type, Context context) {
		this.context = context;
		setWordAndType(word, type);
	}

	public InflectedForm(String word, Context context) {
		this(word, "SIMPLE_TYPE", context);
	}

	private void setWordAndType(String word, String type) {
		this.word = word;
		this.type = type;
	}

	@Override
	public String toString() {
		// SIMPLE_TYPE and any unrecognized type use the from0 prefix. A null type throws at the
		// comparison below.
		String s = context.getResources().getString(R.string.from0) + " " + word;
		if (type.equals("PLURAL_TYPE")) {
			s = context.getResources().getString(R.string.from1) + " " + word;
		} else if (type.equals("PAST_TYPE")) {
			s = context.getResources().getString(R.string.from3) + " " + word;
		} else if (type.equals("EQUAL_TYPE")) {
			s = "= " + word;
		}
		return s;
	}

	public String getWord() {
		return word;
	}
}
