package com.garvevio.enreaderpro.dictionary;

import android.content.Context;

import java.util.ArrayList;

public class Definition {

	/*
	 * Discrete parts of a definition.
	 */
	private String[] parts = null;

	/*
	 * Simple "from" word.
	 */
	private InflectedForm inflection = null;

	/*
	 * Whether definition is valid (not null or missing).
	 */
	private boolean valid = true;

	private final Context context;

	/**
	 * Constructs the definition from the provided text
	 * 
	 * @param text
	 *            the text describing the definition
	 */
	public Definition(String text, Context context) {
		this.context = context;
		if (text != null) {
			parse(text);
		} else {
			valid = false;
		}
	}

	/**
	 * Parses the definition text.
	 * 
	 * @param text
	 *            the text to parse
	 */
	private void parse(String text) {
		ArrayList<String> parts = new ArrayList<String>();

		// The l1> and l2> markers are treated as plain separators.
		text = text.replace("l1>", ";");
		text = text.replace("l2>", ";");

		String[] split = text.split(";");

		for (int i = 0; i < split.length; i++) {

			// The inflection is overwritten by each marker it meets, so the last marker wins.
			if (split[i].startsWith("_from0.")) {
				inflection = new InflectedForm(split[i].replaceAll("^_from0\\.", "").trim(), context);
			} else if (split[i].startsWith("_from1.")) {
				inflection = new InflectedForm(split[i].replaceAll("^_from1\\.", "").trim(), "PLURAL_TYPE", context);
			} else if (split[i].startsWith("_from3.")) {
				inflection = new InflectedForm(split[i].replaceAll("^_from3\\.", "").trim(), "PAST_TYPE", context);
			} else if (split[i].startsWith("=")) {
				inflection = new InflectedForm(split[i].substring(1).trim(), "EQUAL_TYPE", context);
			} else if (split[i].trim().length() > 0) {
				// Adds a space after each comma, so "a,b" becomes "a, b", and text that already
				// reads "a, b" gains a second space.
				split[i] = split[i].replace(",", ", ");
				parts.add(split[i]);
			}
		}

		this.parts = new String[parts.size()];
		parts.toArray(this.parts);
	}

	/**
	 * Return's the definitions inflection value.
	 * 
	 * @return the definitions inflection value
	 */
	public InflectedForm getInflection() {
		return inflection;
	}

	/**
	 * Gets a description of the definition: its parts joined by semicolons,
	 * or else its inflection.
	 * 
	 * @return a complete description, or <code>null</code> if empty
	 */
	public String describe() {
		StringBuilder str = new StringBuilder(100);
		if (parts.length > 0) {
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].trim().length() != 0) {
					str.append(parts[i]);
					if (i != parts.length - 1) {
						str.append("; ");
					}
				}
			}
		} else if (getInflection() != null) {
			str.append(getInflection().toString());
		}
		// Returns null when there are neither parts nor an inflection.
		return (str.length() > 0) ? str.toString().trim() : null;
	}

	/**
	 * Returns whether the definition is valid. This is really just a what-you-
	 * get-on-lookup test and not one that closely examines content.
	 * 
	 * @return <code>true</code> if the definition is valid
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * Gets whether the definition contains an inflected form.
	 * 
	 * @return whether the definition contains an inflected form
	 */
	public boolean hasInflection() {
		return (getInflection() != null);
	}

	/**
	 * Gets whether that definition has parts.
	 * 
	 * @return <code>true</code> if the definition has parts
	 */
	public boolean hasParts() {
		return (parts.length != 0);
	}

}
