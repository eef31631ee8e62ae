/*
 * Holds one reading-history record: a book's file path, the page reached and its file size;
 * BookHistoryStore stores these as JSON and matches them by path or name plus size.
 */
package com.garvevio.enreaderpro.history;

public class BookHistoryEntry 
{
	private String file = null;
	private int page = 0;
	private long size = 0;
	
	public BookHistoryEntry(String file,int page,long size)
	{
		setFile(file);		
		setPage(page);                
        setSize(size);
                   
	} 
	
	public String getFile() {
		return file;
	}
	public void setFile(String file) {
		this.file = file;
	}
	public int getPage() {
		return page;
	}	
	public void setPage(int page) {
		this.page = page;
	}	
	public long getSize() {
		return size;
	}	
	public void setSize(long size) {
		this.size = size;
	}
	/**
	 * The name after the last slash, e.g. "/sd/a.epub" gives "a.epub".
	 */
	public String getFileName()
	{
		// With no slash, lastIndexOf gives -1, so the whole path comes back unchanged.
		return getFile().substring(getFile().lastIndexOf("/") + 1);
	}
}
