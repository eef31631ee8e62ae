package com.garvevio.enreaderpro.dictionary;

/**
 * Pairs a phrase-group label with its group index. When the label occurs in the text, the index is
 * passed to getPhrases.
 */
public class IndexedLabel {

	/*
	 * The label's index;
	 */
	private Integer index = null;

	/*
	 * The actual label stored at the index.
	 */
	private String label = null;

	/**
	 * Returns the index value.
	 * 
	 * @return the index value
	 */
	public Integer getIndex() {
		return index;
	}

	/**
	 * Sets the index value.
	 * 
	 * @param index
	 *            the index value
	 */
	public void setIndex(Integer index) {
		this.index = index;
	}

	/**
	 * Returns the actual label.
	 * 
	 * @return the actual label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Sets the actual label.
	 * 
	 * @param label
	 *            the actual label
	 */
	public void setLabel(String label) {
		this.label = label;
	}

}
