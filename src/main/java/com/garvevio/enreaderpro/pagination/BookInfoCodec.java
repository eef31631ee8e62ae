/*
 * Turns a BookInfo into one colon-delimited string and back, so a pagination can be kept as a
 * single preference value; BookReader writes it after paginating and reads it when a file is
 * loaded.
 */
package com.garvevio.enreaderpro.pagination;

import com.garvevio.enreaderpro.ErrorLogger;
import com.garvevio.enreaderpro.book.BookSource.BlockType;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Flat text form: path, lines per page, pages and version are separated by ":::", pages by "::", and
 * span fields by ":".
 */
public class BookInfoCodec {

	public static String serialize (BookInfo bookInfo) {
		StringBuilder sb = new StringBuilder(5000).append(bookInfo.getPath()).append(":::").append(bookInfo.getLinesPerPage()).append(":::");
		for (Iterator<PageSpan> iterator = bookInfo.getPages().iterator(); iterator.hasNext();) {
			PageSpan pageSpan = iterator.next();
			sb.append(pageSpan.getParagraph());
			sb.append(":").append(pageSpan.getItemIndex());
			sb.append(":").append(pageSpan.getType());
			sb.append(":").append(pageSpan.getStart());
			sb.append(":").append(pageSpan.getEnd());
			// Text spans carry no text, so this appends the word null, which deserialization reads
			// back as that string.
			sb.append(":").append(pageSpan.getText());
			// Separators go only between spans; an empty page list leaves nothing between the two
			// triple separators.
			if (iterator.hasNext()) sb.append("::");
		}
		sb.append(":::").append(bookInfo.getFormatVersion());
		return sb.toString();
	}

	public static BookInfo deserialize(String bookInfoString)
	{
		String[] components = bookInfoString.split(":::");
		if (components.length < 3) return null;
		int version = 0;
		try
		{
			// A string with no fourth part gets version 0, and an unparsable one is logged and
			// also left at 0; either way BookReader's version check then rejects it.
			version = components.length < 4 ? 0 : Integer.valueOf(components[3]);
		}
		catch(NumberFormatException ex)
		{
			ErrorLogger.logError("3", ex);
		}
		BookInfo bookInfo = new BookInfo(version);
		bookInfo.setPath(components[0]);
		bookInfo.setLinesPerPage(Integer.valueOf(components[1]));
		String[] pageSpanStrings = components[2].split("::");
		ArrayList<PageSpan> pageSpans = new ArrayList<PageSpan>();
		for (String str : pageSpanStrings) {
			String[] pageSpanData = str.split(":");
			// split drops trailing empty fields and also splits on any colon inside the text, so
			// such spans fail this check and are skipped, as is the single empty entry an empty
			// page list produces.
			if (pageSpanData.length != 6) continue;
			PageSpan pageSpan = new PageSpan(Integer.valueOf(pageSpanData[0]), Integer.valueOf(pageSpanData[1]), BlockType.valueOf(pageSpanData[2]));
			pageSpan.setStart(Integer.valueOf(pageSpanData[3])).setEnd(Integer.valueOf(pageSpanData[4])).setText(pageSpanData[5]);
			pageSpans.add(pageSpan);
		}
		bookInfo.setPages(pageSpans);
		return bookInfo;
	}
}
