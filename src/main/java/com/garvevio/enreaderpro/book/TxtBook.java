/*
 * Loads a plain-text or subtitle file as a single page made of one text block, reading it line by
 * line while reporting progress and watching for cancellation.
 */
package com.garvevio.enreaderpro.book;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class TxtBook extends BookFile implements BookSource {
    public TxtBook(File file) {
        super(file);
        this.pageCount = 1;
    }

    @Override
    public List<PageBlock> getPageBlocks(int index) throws IOException {
        // Only index 0 exists, matching the page count of 1 set in the constructor.
        if (index > 0) {
            throw new RuntimeException("Not valid page number.");
        }

        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        StringBuilder text = new StringBuilder(1200000);
        try {
            fileReader = new FileReader(file.getAbsolutePath());
            bufferedReader = new BufferedReader(fileReader);
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                line = line.trim();
                // Lines that do not end in a lowercase letter get a leading tab: 'Chapter 1' and
                // an empty line are tabbed, while 'and then he went' is not.
                if (!line.matches("^(.*)[a-z]+$")) {
                    text.append("\t");
                }
                text.append(line);
                text.append(lineSeparator);
                // Progress compares characters built so far with the file's byte length, so it is
                // only approximate.
                updateProgress(file.length(), (float) text.length());
                if (cancelled) {
                    break;
                }
            }
        } catch (Throwable e) {
            // A failure after cancellation is not reported.
            if (!cancelled) {
                throw e;
            }
            return Arrays.asList(PageBlock.empty());
        } finally {
            if (fileReader != null) {
                fileReader.close();
            }

            if (bufferedReader != null) {
                bufferedReader.close();
            }
        }
        // A cancel that ends the loop early yields an empty block instead of the partial text.
        if (cancelled) {
            return Arrays.asList(PageBlock.empty());
        }

        return Arrays.asList(PageBlock.ofText(text.toString()));
    }

    @Override
    public byte[] getResource(String href) {
        return null;
    }
}
