package com.garvevio.enreaderpro;

import com.garvevio.enreaderpro.storage.WordStore;

/**
 * The translations saved in one book, in one language, kept in a WordStore. The book is kept as a
 * book row under its path.
 */
public class DictionaryBinding {

    private long bookId;

    private String bookPath;
    private String language;

    private WordStore wordStore;

	public DictionaryBinding(final WordStore wordStore, final String language, final String bookPath) {
        this.wordStore = wordStore;
        this.language = language;
        this.bookPath = bookPath;

        // A row is inserted only when no book has this name, so repeated bindings reuse the same
        // id.
        final Long savedBookId = wordStore.findBookId(bookPath);

        this.bookId = (savedBookId == null) ? wordStore.insertBook(bookPath) : savedBookId;
	}
	
	public long getBookId() {
		return bookId;
	}
	
	 /**
     * Retrieves a (cached) translation based on passed arguments.
     * 
     */
	public String lookupDefinition(final String inputWord, final int inputPos, final long inputOffset) {
		// Null when nothing matches this word, position and offset.
		final WordStore.SavedTranslation translation = this.wordStore.findTranslation(bookId, language, inputWord, inputPos, inputOffset);
		
		return (translation == null) ? null : translation.getTranslation();
	}
	
	/**
	 * Stores translation based on passed arguments. Replaces existing definition if needed.
	 * 
	 */
	public void storeDefinition(final String inputWord,
			final String translated, final int inputPos, final long inputOffset,
			final String contextText) {

		// Only one translation is kept per word, position and offset, so saving again replaces the
		// earlier one.
		final Long translationId = this.wordStore.findTranslationId(bookId, language, inputWord, inputPos, inputOffset);
		
        // Erasing previously added definition for this location. 
        if (translationId != null) {
            this.wordStore.deleteTranslation(translationId.longValue());
        }
        
        wordStore.saveTranslation(bookId, language, inputWord, translated, inputPos, inputOffset, contextText);
	}

	/**
     * Retrieves the latest translation stored for the passed word.
     * 
     */
	public String lookupWord(final String inputWord) {
		// Null when the word has no stored translation.
		final WordStore.SavedTranslation translation = this.wordStore.findLatestTranslation(bookId, language, inputWord);
		
		return (translation == null) ? null : translation.getTranslation();
	}
}
