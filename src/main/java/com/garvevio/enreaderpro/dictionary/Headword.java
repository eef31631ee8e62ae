package com.garvevio.enreaderpro.dictionary;

public class Headword {

	/*
	 * The actual headword.
	 */
	protected String headword = null;

	/*
	 * Definition, if any of the headword.
	 */
	protected Definition definition = null;

	/*
	 * Any note associated with the headword.
	 */
	protected String note = null;

	/**
	 * Constructs a <code>Headword</code> instance.
	 * 
	 * @param headword
	 *            the headword
	 */
	public Headword(String headword) {
		setHeadword(headword);
	}

	/**
	 * Gets the headword.
	 * 
	 * @return the headword
	 */
	public String getHeadword() {
		return headword;
	}

	/**
	 * Gets the capitalized headword.
	 * 
	 * @return the capitalized headword
	 */
	public String capitalized() {
		// For example, "hELLO" becomes "Hello". A single character is upper-cased, and an empty
		// headword stays empty.
		return ((headword.length() > 1) 
				? headword.substring(0,1).toUpperCase() + headword.substring(1).toLowerCase() 
						: headword.toUpperCase());
	}

	/**
	 * Gets the lower case headword.
	 * 
	 * @return the lower case headword
	 */
	public String lowercase() {
		return headword.toLowerCase();
	}

	/**
	 * Sets the headword.
	 * 
	 * @param headword
	 *            the headword
	 */
	public void setHeadword(String headword) {
		this.headword = headword;
	}

	/**
	 * Return's the headword's definition.
	 * 
	 * @return the headword's definition
	 */
	public Definition getDefinition() {
		return definition;
	}

	/**
	 * Sets the definition for the headword, unless it is empty or just
	 * repeats the headword.
	 * 
	 * @param definition
	 *            the headword's definition
	 */
	public void setDefinition(Definition definition) {
		// Throws for an invalid definition, since describe() reads the parts. An empty definition,
		// or one that repeats the headword ignoring case, is rejected and the previous definition
		// is kept.
		String description = definition.describe();
		if (description != null && !getHeadword().toLowerCase().equals(description.toLowerCase())
				&& !description.equals("")) {
			this.definition = definition;
		}
	}

	/**
	 * Gets whether the headword has a definition.
	 * 
	 * @return whether the headword has a definition
	 */
	public boolean hasDefinition() {
		// A definition holding only an inflection does not count.
		return ((getDefinition() != null) && (getDefinition().hasParts()));
	}

	/**
	 * Gets the note.
	 * 
	 * @return the note
	 */
	public String getNote() {
		return note;
	}

	/**
	 * Sets the note.
	 * 
	 * @param note
	 *            the note
	 */
	public void setNote(String note) {
		this.note = note;
	}

}
