/*
 * Picks a BookSource implementation from a file's name and holds the state that the formats share:
 * the file, a cancel flag, an optional progress dialog and the page count that each subclass sets.
 * open tests suffixes in order, so a name ending in .fb2.zip goes to Fb2Book and an .srt file is
 * read as plain text. Parser errors are logged and rethrown as BookException. Subclasses check
 * cancelled during long reads and call updateProgress to move the dialog.
 */
package com.garvevio.enreaderpro.book;

import android.app.ProgressDialog;

import com.garvevio.enreaderpro.ErrorLogger;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class BookFile implements BookSource {

    protected static final String lineSeparator = System.getProperty("line.separator");

    private static final String[] SUPPORTED_EXTENSIONS = new String[]{"txt", "epub", "fb2",
            "fb2.zip", "srt"};

    protected boolean cancelled = false;
    protected File file = null;

    protected ProgressDialog progressDialog = null;
    protected Integer pageCount = null;

    public BookFile(File file) {
        this.file = file;
    }

    public static BookFile open(File file) throws BookException, IOException {
        if (file.getName().endsWith(".txt") || file.getName().endsWith(".srt")) {
            return new TxtBook(file);
        } else if (file.getName().endsWith(".epub")) {
            return new EpubBook(file);
        } else if (file.getName().endsWith(".fb2") || file.getName().endsWith(".fb2.zip")) {
            try {
                return new Fb2Book(file);
            } catch (SAXException e) {
                ErrorLogger.logError("27", e);
                throw new BookException(e.getMessage());
            } catch (ParserConfigurationException e) {
                ErrorLogger.logError("28", e);
                throw new BookException(e.getMessage());
            }
        } else {
            throw new BookException("invalid file format");
        }
    }

    public static String[] getSupportedExtensions() {
        return BookFile.SUPPORTED_EXTENSIONS;
    }

    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    protected void updateProgress(float max, float progress) {
        // For .txt files the dialog is updated only when progress is a multiple of 100, so a
        // line-by-line read does not redraw it for every line; other formats update on every call.
        // Example: max 4 and progress 1 set 25.
        if (!this.file.getAbsolutePath().endsWith(".txt") || (progress % 100 == 0)) {
            if (this.progressDialog != null) {
                this.progressDialog.setProgress(Math.round((progress / max) * 100));
            }
        }
    }

    public void cancel() {
        this.cancelled = true;
    }

    public int getPageCount() {
        return pageCount;
    }
}
