/*
 * Reads an EPUB with epub4j and treats each spine entry as one page, so the page count is the
 * spine size. initialize loads the book and spine lazily and closes the file stream afterwards.
 * getPageBlocks reads one chapter's HTML, strips title and style elements, converts it to plain
 * text, and splits the text at image positions into text and image blocks. getResource can later
 * resolve those image src values.
 */
package com.garvevio.enreaderpro.book;

import io.documentnode.epub4j.domain.Book;
import io.documentnode.epub4j.domain.Resource;
import io.documentnode.epub4j.domain.SpineReference;
import io.documentnode.epub4j.epub.EpubReader;

import android.text.Html;

import com.garvevio.enreaderpro.ErrorLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EpubBook extends BookFile implements BookSource {

    /**
     * Group 2 captures the src value up to the first space or quote, with or without quotes; e.g.
     * <img alt="x" src="a/b.png"> yields a/b.png.
     */
    private final Pattern imageSrcPattern = Pattern
            .compile("<img[^>]+src\\s*=\\s*([\"'])?([^ \"']*)", Pattern.CASE_INSENSITIVE);

    private EpubReader parser;
    private Book book;
    private List<Resource> spine;
    private FileInputStream inputStream;

    EpubBook(File file) {
        super(file);

        initialize();
    }

    @Override
    public List<PageBlock> getPageBlocks(int index) throws IOException {
        InputStream is = null;
        Reader reader = null;
        List<PageBlock> pageBlocks = new ArrayList<>();

        StringBuilder pageText = new StringBuilder(1200000);
        try {
            // If an earlier initialize failed, book is still null, so loading is tried again here.
            if (this.book == null) {
                initialize();
            }
            Resource section = this.spine.get(index);
            is = section.getInputStream();
            // Set the correct chapter encoding.
            reader = new InputStreamReader(is, section.getInputEncoding());

            char[] buffer = new char[1024 * 64];
            int charsRead;
            // Reads the chapter in 64K-char chunks until end of stream; a cancel stops the loop
            // early, and the partial text is still converted.
            do {
                charsRead = reader.read(buffer, 0, buffer.length);
                if (charsRead > 0) {
                    pageText.append(buffer, 0, charsRead);
                }
            } while ((!this.cancelled)
                    && (charsRead >= 0));

            reader.close();
            section.close();
            if (is != null) {
                is.close();
            }

            // Line breaks become spaces first because '.' in the title and style patterns does not
            // match a line terminator, so a multi-line element would otherwise survive. Only the
            // first title is removed, but every style block is.
            String chapterHtml = pageText.toString().replace(lineSeparator, " ")
                    .replaceFirst("\\<title(?:(?!<\\/title>).)*\\<\\/title\\>", "")
                    .replaceAll("\\<style(?:(?!<\\/style>).)*\\<\\/style\\>", "");

            Matcher matcher = imageSrcPattern.matcher(chapterHtml);
            List<String> imageSrcList = new ArrayList<>();

            // Collects src values in document order; this list must stay aligned with the
            // placeholders inserted below.
            while (matcher.find()) {
                String string = matcher.group(2);
                imageSrcList.add(string);
            }

            // The placeholder survives Html.fromHtml as plain text. The nth placeholder is paired
            // with the nth collected src, so only img tags with a src get one; the rest become a
            // space.
            String tmpText = chapterHtml
                    .replaceAll("(?i)<img[^>]+src\\s*=[^>]*>", " IMAGE_PLACEHOLDER ")
                    .replaceAll("(?i)<img\\b[^>]*>", " ");

            String convertedStr = Html.fromHtml(tmpText).toString();
            if (convertedStr.contains("IMAGE_PLACEHOLDER")) {
                Iterator<String> iter = imageSrcList.iterator();
                // The padding keeps split from dropping a trailing empty part, so n placeholders
                // give n+1 parts.
                String[] textParts = (" " + convertedStr + " ")
                        .split("IMAGE_PLACEHOLDER");

                for (int i = 0; i < textParts.length; i++) {
                    String s = textParts[i];
                    // A part is kept if it is longer than 10 chars or has any non-whitespace, so a
                    // short blank gap between two images is dropped and the image blocks end up
                    // adjacent.
                    if (s.length() > 10
                            || !s.replaceAll("\\s+", "").isEmpty()) {
                        pageBlocks.add(PageBlock.ofText(s));
                    }
                    // Each boundary between parts is one placeholder, so the nth image block takes
                    // the nth collected src.
                    if (i < textParts.length - 1) {
                        pageBlocks.add(PageBlock.ofImage(iter.next()));
                    }
                }
            } else if (convertedStr.length() > 10
                    || !convertedStr.replaceAll("\\s+", "").isEmpty()) {
                pageBlocks.add(PageBlock.ofText(convertedStr));
            }
            // Progress is the index as a share of the spine size; e.g. index 3 of 12 sets 25%.
            updateProgress(getPageCount(), (float) index);
        } finally {
            if (is != null) {
                is.close();
            }
            if (reader != null) {
                reader.close();
            }
        }
        return pageBlocks;
    }

    /**
     * Each step runs only while its field is still null, so a later call resumes after a partial
     * failure. Errors are logged and swallowed. The finally block closes and clears the file
     * stream whether or not parsing succeeded.
     */
    private void initialize() {
        try {
            if (this.parser == null) {
                this.parser = new EpubReader();
            }

            if (this.inputStream == null) {
                this.inputStream = new FileInputStream(this.file.getAbsolutePath());
            }

            if (this.book == null) {
                this.book = this.parser.readEpub(this.inputStream);
            }

            if (this.spine == null) {
                this.spine = this.readSpine();
            }

            if (this.pageCount == null) {
                this.pageCount = this.spine.size();
            }
        } catch (FileNotFoundException e) {
            ErrorLogger.logError("23", e);
            e.printStackTrace();
        } catch (IOException e) {
            ErrorLogger.logError("24", e);
            e.printStackTrace();
        } finally {
            if (this.inputStream != null) {
                try {
                    this.inputStream.close();
                } catch (IOException e) {
                    ErrorLogger.logError("25", e);
                }
                this.inputStream = null;
            }
        }
    }

    private List<Resource> readSpine() {
        List<Resource> spine = new ArrayList<>();
        for (SpineReference reference : book.getSpine().getSpineReferences()) {
            spine.add(reference.getResource());
        }
        return spine;
    }

    @Override
    public byte[] getResource(String name) {
        // href is looked up among the book's resources; an unknown name or a read error returns
        // null.
        Resource resource = this.book.getResources().getByHref(name);

        if (resource != null) {
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024 * 16];
                InputStream is = resource.getInputStream();
                int length;

                try {
                    while ((length = is.read(buffer, 0, buffer.length)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }
                } finally {
                    is.close();
                }

                outputStream.flush();

                return outputStream.toByteArray();
            } catch (IOException e) {
                ErrorLogger.logError("26", e);
            }
        }

        return null;
    }
}
