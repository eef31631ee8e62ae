/*
 * One page of a book: the paragraph and block it comes from and the block type, all fixed at
 * construction, plus a character range for text pages or an image reference in text for image
 * pages; setters return this so calls can be chained.
 */
package com.garvevio.enreaderpro.pagination;

import com.garvevio.enreaderpro.book.BookSource.BlockType;

public class PageSpan {

	private final int paragraph;
	private final int itemIndex;
	private final BlockType type;
	private int start = 0;
	private int end = 0;
	private String text;

	public PageSpan(int paragraph, int itemIndex, BlockType type) {
		this.paragraph = paragraph;
		this.itemIndex = itemIndex;
		this.type = type;
	}

	public int getStart() {
		return start;
	}
	public PageSpan setStart(int start) {
		this.start = start;
		return this;
	}

	public int getEnd()	{
		return end;
	}
	public PageSpan setEnd(int end)	{
		this.end = end;
		return this;
	}

	public int getParagraph() {
		return paragraph;
	}

	public int getItemIndex() {
		return itemIndex;
	}

	public String getText() {
		return text;
	}
	public PageSpan setText(String text){
		this.text = text;
		return this;
	}
	
	public BlockType getType(){
		return this.type;
	}
}
