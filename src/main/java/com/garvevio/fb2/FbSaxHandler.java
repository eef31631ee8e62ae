/*
 * Turns FB2 SAX events into a list of paragraph strings. Start and end events push and pop local
 * names on tagStack and set context flags, and characters reads the innermost tag to decide which
 * text enters textBuffer. Paragraph ends and verses add line breaks to the buffer, while the end
 * of a section, book-title, annotation or a title directly in body moves the trimmed buffer into
 * the list, so text still buffered when parsing stops stays out.
 */
package com.garvevio.fb2;

import java.util.ArrayList;
import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class FbSaxHandler extends DefaultHandler {
	public static String NEWLINE = System.getProperty("line.separator");
	
	private boolean inBody = false;
	private int sectionDepth = 0;
	private boolean inAnnotation = false;
	private boolean inPoem = false;
	private boolean inCite = false;
	private boolean inEmphasis = false;
	
	private StringBuilder textBuffer = new StringBuilder(1000);
	private ArrayList<String> paragraphs = new ArrayList<String>();
	/**
	 * The innermost open element is the last item; characters needs it non-empty, which holds
	 * because text arrives only inside the root.
	 */
	private LinkedList<String> tagStack = new LinkedList<String>();

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) {
		tagStack.add(localName);
		
		if (localName.equals("annotation")) {
			inAnnotation = true;
		} else if (localName.equals("body")) {
			inBody = true;
		} else if (localName.equals("section")) {
			++sectionDepth;
		} else if (localName.equals("poem")) {
			inPoem = true;
			appendText(NEWLINE);
		} else if (localName.equals("v")) {
			appendText("  ");
		} else if (localName.equals("book-title")) {
			appendText("\t\t\t");
		} else if (localName.equals("cite")) {
			inCite = true;
		} else if (localName.equals("emphasis")) {
			inEmphasis = true;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String name) {
		tagStack.remove(tagStack.size() - 1);
		
		// Closing p ends a paragraph with two line breaks, or one inside cite, only when something
		// is buffered; the list itself changes only on a flush.
		if (localName.equals("p") && textBuffer.length() > 0) {
			if (!inCite)
				appendText(NEWLINE + NEWLINE);
			else 
				appendText(NEWLINE);
		} else if (localName.equals("section")) {
			flushParagraph();			
			--sectionDepth;
		} else if (localName.equals("book-title")) {
			flushParagraph();			
		} else if (localName.equals("stanza")) {
			appendText(NEWLINE);
		} else if (localName.equals("v")) {
			appendText(NEWLINE);
		} else if (localName.equals("title")) {
			// Titles inside a section stay in the section's text; a title directly in body becomes
			// a paragraph of its own.
			if (inBody && sectionDepth == 0)
				flushParagraph();
		} else if (localName.equals("text-author")) {
			appendText(NEWLINE);			
		} else if (localName.equals("cite")) {
			inCite = false;
			appendText(NEWLINE);
		} else if (localName.equals("annotation")) {
			inAnnotation = false;			
			flushParagraph();
		} else if (localName.equals("body")) {
			inBody = false;
		} else if (localName.equals("poem")) {
			inPoem = false;
		} else if (localName.equals("emphasis")) {
			inEmphasis = false;
		}
	}
	
	@Override
	public void characters(char ch[], int start, int length) {
		String currentTag = tagStack.get(tagStack.size() - 1);
		
		// Body and annotation text counts only inside p, style, emphasis or strong, with
		// whitespace runs collapsed so "a\n   b" becomes "a b"; verse, author and book-title text
		// is trimmed instead.
		if (currentTag.equals("book-title")) {
			// Read full title into single paragraph
			appendText(new String(ch, start, length).trim());
		} else if ((currentTag.equals("p") || currentTag.equals("style") || currentTag.equals("emphasis") || currentTag.equals("strong")) && (inBody || inAnnotation)) {
			// The parser may hand one text in several pieces, so they join as they come.
			textBuffer.append(new String(ch, start, length).replaceAll("\\s+", " "));
		} else if (currentTag.equals("v")) {
			appendText(new String(ch, start, length).trim());
		}  else if (currentTag.equals("text-author")) {
			appendText(new String(ch, start, length).trim());
		} 
	}

	public ArrayList<String> getParagraphs() {
		return paragraphs;
	}

	private void flushParagraph() {
		// Text that trims to nothing is dropped and the buffer kept, so stray whitespace waits for
		// the next flush and is trimmed there.
		String paragraph = textBuffer.toString().trim();
		if (paragraph.length() > 0) {
			paragraphs.add(paragraph);
			textBuffer = new StringBuilder(1000);
		}
	}
	
	private void appendText(String text) {
		// Every piece gets a trailing space, so NEWLINE + NEWLINE is stored as two line separators
		// and a space.
		textBuffer.append(text + " ");
	}
	
}
