/*
 * Holds one book's pagination: the source path, lines per page, the ordered page spans and the
 * current page index, plus a format version fixed at construction. BookReader fills it during
 * pagination, and BookInfoCodec turns it into text and back.
 */
package com.garvevio.enreaderpro.pagination;

import java.util.ArrayList;

public class BookInfo {

	private String path = null;
	private Long fileSize;
	private int spare = 0;
	private final int formatVersion;
	/**
	 * Index into pages, not a paragraph number; nothing here checks it against the page count.
	 */
	private int currentPage = 0;
	/**
	 * The number of pages is getPages().size().
	 */
	private int linesPerPage = 0;
	private ArrayList<PageSpan> pages = new ArrayList<PageSpan>();

	public BookInfo(int formatVersion)
	{
		this.formatVersion = formatVersion;
	}
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}


	public int getCurrentPage()	{
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}
	public int getLinesPerPage() {
		return linesPerPage;
	}

	public void setLinesPerPage(int linesPerPage) {
		this.linesPerPage = linesPerPage;
	}

	public ArrayList<PageSpan> getPages() {
		return pages;
	}

	public void setPages(ArrayList<PageSpan> pages) {
		this.pages = pages;
	}

	public void addPage(PageSpan pageSpan) {
		this.pages.add(pageSpan);
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside the page list.
	 */
	public PageSpan getPage(int pageIndex) {
		return this.pages.get(pageIndex);
	}

	public int getFormatVersion()
	{
		return this.formatVersion;
	}

	public void setFileSize(long fileSize)
	{
		this.fileSize = fileSize;
	}
}
