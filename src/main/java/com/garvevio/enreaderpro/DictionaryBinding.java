package com.garvevio.enreaderpro;

import com.garvevio.enreaderpro.storage.WordStore;

/**
 * Binds one named dictionary to a WordStore table. The dictionary itself is kept as a book row.
 */
public class DictionaryBinding {

    private long dictionaryId;

    private String dictionaryName;
    private String tableName;

    private WordStore wordStore;

	public DictionaryBinding(final WordStore wordStore, final String tableName, final String dictionaryName) {
        this.wordStore = wordStore;
        this.tableName = tableName;
        this.dictionaryName = dictionaryName;

        // A row is inserted only when no book has this name, so repeated bindings reuse the same
        // id.
        final Long dictId = wordStore.findBookId(dictionaryName);

        this.dictionaryId = (dictId == null) ? wordStore.insertBook(dictionaryName) : dictId;
	}
	
	public long getDictionaryId() {
		return dictionaryId;
	}
	
	 /**
     * Retrieves a (cached) translation based on passed arguments.
     * 
     */
	public String lookupDefinition(final String inputWord, final int inputPos, final long inputOffset) {
		// Null when nothing matches this word, position and offset.
		final WordStore.SavedTranslation translation = this.wordStore.findTranslation(dictionaryId, tableName, inputWord, inputPos, inputOffset);
		
		return (translation == null) ? null : translation.getTranslation();
	}
	
	/**
	 * Stores translation based on passed arguments. Replaces existing definition if needed.
	 * 
	 */
	public void storeDefinition(final String inputWord,
			final String translated, final int inputPos, final long inputOffset,
			final String orthography) {

		// Only one translation is kept per word, position and offset, so saving again replaces the
		// earlier one.
		final Long translationId = this.wordStore.findTranslationId(dictionaryId, tableName, inputWord, inputPos, inputOffset);
		
        // Erasing previously added definition for this location. 
        if (translationId != null) {
            this.wordStore.deleteTranslation(translationId.longValue());
        }
        
        wordStore.saveTranslation(dictionaryId, tableName, inputWord, translated, inputPos, inputOffset, orthography);
	}

	/**
     * Retrieves the latest translation stored for the passed word.
     * 
     */
	public String lookupWord(final String inputWord) {
		// Null when the word has no stored translation.
		final WordStore.SavedTranslation translation = this.wordStore.findLatestTranslation(dictionaryId, tableName, inputWord);
		
		return (translation == null) ? null : translation.getTranslation();
	}
}
