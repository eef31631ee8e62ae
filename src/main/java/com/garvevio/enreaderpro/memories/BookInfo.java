/*
 * Plain holder for a book's title and author, with getters for its cover and file paths; it has no
 * logic beyond these accessors.
 */
package com.garvevio.enreaderpro.memories;

public class BookInfo
{
	private Long bookId = null;
	private String title = null;
	private String author = null;	
	private String coverPath = null;
	private String filePath = null;
	
	public String getTitle() 
	{
		return title;
	}
	
	public void setTitle(String aTitle) 
	{
		this.title = aTitle;
	}

	public String getAuthor() 
	{
		return author;
	}

	public void setAuthor(String aAuthor) 
	{
		this.author = aAuthor;
	}

	public String getCoverPath()
	{
		return coverPath;
	}
	
	public String getFilePath()
	{
		return filePath;
	}
	
}
