/*
 * Fixed set of translation target languages. Each one carries a code, a display label, a
 * dictionary id and a Locale derived from the code.
 */
package com.garvevio.enreaderpro;

import java.util.Locale;

public enum LanguageOption {

    RU("ru", "Русский (Russian)", 2, "Mueller Dict, see About"), 
    JA("ja", "日本語 (Japanese)", 3, "JMdict by EDRDG, see About"), 
    DE("de", "Deutsch (German)", 4, "FreeDict, see About");

    private final String code;
    private final String displayName;
    private final int dictionaryId;
    private final String note;
    private final Locale locale;

    private LanguageOption(final String code, final String displayName, final int dictionaryId, final String note) {
    	this.code = code;
    	this.displayName = displayName;
    	
    	// The locale is derived from the code rather than passed in. ru gets the region RU, ja and
    	// de use the language-only constants, and any other code falls back to Locale.US.
    	if (code.equals("ru")) {
    		locale = new Locale("ru", "RU");
    	} else if (code.equals("ja")) {
    		locale = Locale.JAPANESE;
    	} else if (code.equals("de")) {
    		locale = Locale.GERMAN;
    	} else {
    		locale = Locale.US;
    	}
    	
    	this.dictionaryId = dictionaryId;
        this.note = note;
    }
    
    public String getCode() {
    	return code;
    }
    
    public String getDisplayName() {
    	return displayName;
    }
    
    public Locale getLocale() {
    	return locale;
    }

    public int getDictionaryId() {
    	return dictionaryId;
    }
}
