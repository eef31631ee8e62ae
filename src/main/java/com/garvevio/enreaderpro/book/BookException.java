/*
 * Checked exception that BookFile.open throws for unsupported or unparseable files.
 */
package com.garvevio.enreaderpro.book;

public final class BookException extends Exception {
    public BookException(String message) {
        super(message);
    }
}
