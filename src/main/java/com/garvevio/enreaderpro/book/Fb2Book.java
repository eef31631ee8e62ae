/*
 * Wraps a parsed FB2 document and uses each paragraph as one page, which becomes a single text
 * block. Parsing happens in the constructor, so parse errors surface from open. getResource
 * returns null, so no images are served.
 */
package com.garvevio.enreaderpro.book;

import com.garvevio.fb2.Fb2Document;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Fb2Book extends BookFile implements BookSource {
    private Fb2Document document = null;

    public Fb2Book(File file) throws IOException, ParserConfigurationException, SAXException {
        super(file);

        this.document = new Fb2Document(file.getAbsolutePath());
        this.document.parse();
        this.pageCount = this.document.getParagraphs().size();
    }

    @Override
    public List<PageBlock> getPageBlocks(int index) {
        return Arrays.asList(PageBlock.ofText(this.document.getParagraphs().get(index)));
    }

    @Override
    public byte[] getResource(String href) {
        return null;
    }
}
