/*
 * Pairs one source phrase with its translated text; fetchTranslations creates one per translation
 * returned, in request order.
 */
package com.garvevio.enreaderpro.translate;

public class TranslationResult {

	protected String original = null;	
	protected String translated = null;
	
	public String getOriginal() {
		return original;
	}
	public void setOriginal(String original) {
		this.original = original;
	}
	public String getTranslated() {
		return translated;
	}
	public void setTranslated(String translated) {
		this.translated = translated;
	}
}
