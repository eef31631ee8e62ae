/*
 * Opens a book file and divides it into screen pages, either restoring a pagination saved for the
 * same path or measuring each text block in an off-screen TextView sized to the display minus
 * margins and footer. The resulting BookInfo drives navigation and page text and is kept in app
 * preferences under one key. initialize must run before loading, since loading and measuring use
 * its context, metrics and text size. Blocks are read through a one-paragraph cache, and cancel
 * sets a flag that loading and pagination check between steps.
 */
package com.garvevio.enreaderpro.pagination;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.garvevio.enreaderfree.R;
import com.garvevio.enreaderpro.ErrorLogger;
import com.garvevio.enreaderpro.book.BookException;
import com.garvevio.enreaderpro.book.BookFile;
import com.garvevio.enreaderpro.book.BookSource.BlockType;
import com.garvevio.enreaderpro.book.BookSource.PageBlock;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookReader {

	public Context context = null;
	private String filePath = null;
	/**
	 * Together with pageItems, a cache of one paragraph's blocks kept by getPageItems; loadFile
	 * clears both.
	 */
	private Integer cachedPageIndex = null;
	private List<PageBlock> pageItems = null;
	/**
	 * Null until a load or pagination completes; the page getters and navigation methods
	 * dereference it.
	 */
	private BookInfo bookInfo = null;
	private DisplayMetrics displayMetrics = null;

	private Long fileSize = null;
	private String encoding = null;
	private ProgressDialog  progressDialog	= null;
	protected BookFile document = null;
	private int footerHeight;

	/**
	 * Passed to TextView.setTextSize for measuring; a change made through setTextSize marks the
	 * pagination stale.
	 */
	private int textSize = 0;

	/**
	 * Starts true; cleared when pagination finishes or a saved one is reused, and set again when
	 * the text size changes.
	 */
	private boolean repaginationNeeded = true;
	private boolean cancelled = false;
	
	final static public byte[] KEY_BYTES = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public final static String LINE_SEPARATOR = System.getProperty("line.separator");

	
	/**
	 * The text size preference is stored as a string, so a value that is not an integer makes
	 * Integer.valueOf throw here.
	 */
	public void initialize(Context context, DisplayMetrics metrics, Resources resources, int footerHeight) {
		this.context = context;
		this.displayMetrics = metrics;
		this.footerHeight = footerHeight;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String textSizeStr = settings.getString("bookTextSize", resources.getString(R.string.setting_default_font_size));
		textSize = Integer.valueOf(textSizeStr);
	}

	public void loadFile(String filePath) throws BookException, IOException{
		// Clearing the field makes paginate start at paragraph 0 instead of carrying over the
		// previous book's position.
		bookInfo = null;
		cancelled = false;
		this.filePath = filePath;

		// Clear private fields
		cachedPageIndex = null;
		pageItems = null;
		fileSize = null;
		encoding = null;

		// Get file encoding and size
		File file = new File(this.filePath);
		fileSize = file.length();
		// FileReader uses the default charset, so this reports that charset, not anything detected
		// from the file.
		FileReader fileReader = new FileReader(this.filePath);
		encoding = fileReader.getEncoding();
		fileReader.close();

		//	Open book file
		document = BookFile.open(file);
		// The dialog is never cleared, so a plain call reuses whatever a WithDialog variant set
		// last.
		document.setProgressDialog(progressDialog);

		//	Load book info, if already available
		BookInfo bookInfo = loadBookInfo();
		if(bookInfo != null){
			// Saved info is kept only for the same path and version 9, the version paginate
			// writes.
			if(!bookInfo.getPath().equals(filePath) || bookInfo.getFormatVersion() != 9) bookInfo = null;
		}

		if(!cancelled){
			//	Paginate, if book info is not available
			if(bookInfo == null){
				paginate();
				// If pagination was cancelled the field is still null, so saveBookInfo writes
				// nothing.
				saveBookInfo(getBookInfo());
			} else {
				setBookInfo(bookInfo);
				//	The saved pagination is reused, so no repagination is pending
				setRepaginationNeeded(false);
			}
		}
	}

	/**
	 * Keeps the current BookInfo so paginate can carry the reading position over; errors are
	 * logged, not thrown, and a cancelled run leaves the old pagination in place.
	 */
	public void repaginate() {
		cancelled = false;
		try {
			paginate();
			saveBookInfo(getBookInfo());
		} catch (Exception e) {
			ErrorLogger.logError("2", e);
		}
	}

	private void saveBookInfo(BookInfo bookInfo){
		if(bookInfo != null){
			SharedPreferences preferences = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			String str = BookInfoCodec.serialize(bookInfo);
			editor.putString("LAST_BOOK_INFO", str);
			editor.commit();
		}
	}

	private BookInfo loadBookInfo(){
		SharedPreferences preferences = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
		String str = preferences.getString("LAST_BOOK_INFO", "");
		return str != "" ? BookInfoCodec.deserialize(str) : null;
	}

	public void clearSavedBookInfo(){
		SharedPreferences preferences = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("LAST_BOOK_INFO");
		editor.commit();
	}

	public void loadFileWithDialog(String filePath, ProgressDialog progressDialog) throws BookException, IOException{
		this.progressDialog = progressDialog;
		loadFile(filePath);
	}

	/**
	 * pageIndex replaces the current page set by loadFile, and an index past the page list throws
	 * IndexOutOfBoundsException; fetching the paragraph first fills the block cache for that page.
	 */
	public void loadFileAtPage(String filePath, int pageIndex) throws BookException, IOException{
		this.loadFile(filePath);
		if(!cancelled)	{	
			this.getPageItems(this.getBookInfo().getPage(pageIndex).getParagraph());
			this.bookInfo.setCurrentPage(pageIndex);
		}
	}

	public void loadFileAtPageWithDialog(String filePath, int pageIndex, ProgressDialog progressDialog) throws BookException, IOException{
		this.progressDialog = progressDialog;
		loadFileAtPage(filePath, pageIndex);
	}

	private void paginate() throws IOException {
		if(cancelled) return;
		// On repagination the reading position carries over: the old page's paragraph, block and
		// start offset are matched against the new spans below. On a first load there is no book
		// info, so this starts at paragraph 0.
		int currentPageParagraph = (getBookInfo() != null) ? getBookInfo().getPage(getCurrentPage()).getParagraph() : 0;
		int currentPageItem = (getBookInfo() != null) ? getBookInfo().getPage(getCurrentPage()).getItemIndex() : 0;
		int currentPageStart = (getBookInfo() != null) ? getBookInfo().getPage(getCurrentPage()).getStart() : 0;
		// This version must match the check in loadFile, or saved pagination is never reused.
		BookInfo bookInfo = new BookInfo(9);
		bookInfo.setPath(this.filePath);
		//	Get number of paragraphs in the book
		int paragraphCount = document.getPageCount();

		//	Measure specs for text view measuring
		int measuredWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int measuredHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		Integer linesPerPage = null;

		// Example: a 1080 by 1920 display with 48 px side margins, 60 px top and bottom margins
		// and a 100 px footer leaves 984 by 1700 px of text.
		int textWidth = displayMetrics.widthPixels - getHorizontalMargin() * 2;
		int textHeight = displayMetrics.heightPixels - getVerticalMargin() * 2 - footerHeight;
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/NotoSerif-Regular.ttf");
		
		//	Go through paragraphs
		int pageIndex = 0;
		for (int i = 0; i < paragraphCount; i++) {
			//	Load paragraph blocks
			//	Paragraph blocks may include images
			List<PageBlock> blocks = this.getPageItems(i);

			// j counts every block, skipped ones included, so spans index blocks exactly as
			// getPageItem reads them.
			int j = 0;
			for(PageBlock blk: blocks){
				//	Process text blocks
				if(blk.getType() == BlockType.TEXT && blk.getText() != null) {
					String paragraphText = blk.getText();
					if(paragraphText.length() == 0) {
						j++;
						continue;
					}

					//	Convert paragraph to text view and set text to it
					TextView textView = createTextView(textWidth, textHeight, tf);
					textView.setText(paragraphText);
					textView.measure(measuredWidth, measuredHeight);

					//	Calculate pages for current text
					int lineCount = textView.getLineCount();
					// Lines per page come from the first non-empty text block and apply to the
					// whole book; 1700 px at a 50 px line height gives floor(34.0) = 34.
					if(linesPerPage == null) {
						linesPerPage = (int)Math.floor((float) textHeight / textView.getLineHeight());	//	Measure lines per page, if it's not been done yet
						bookInfo.setLinesPerPage(linesPerPage);
					}
					long pageCount = Math.round(Math.ceil((float) lineCount / linesPerPage));
					for(int p = 0; p < pageCount; p++) {
						PageSpan pageSpan;
						int startLine = p * linesPerPage;
						int endLine = (p + 1) * linesPerPage - 1;
						if(endLine > lineCount - 1) endLine = lineCount - 1;
						int start = textView.getLayout().getLineStart(startLine);
						if(start >= paragraphText.length()) start = paragraphText.length() - 1;
						// getLineEnd is exclusive, so subtracting one makes end the offset of the
						// last character; getPageText later takes substring(start, end + 1).
						int end = textView.getLayout().getLineEnd(endLine) - 1;
						if(end >= paragraphText.length()) end = paragraphText.length() - 1;
						// A range whose start equals its end gets no span and no page number.
						if(start != end) {
							pageSpan = new PageSpan(i, j, blk.getType());
							bookInfo.addPage(pageSpan.setStart(start).setEnd(end));
							// The old start must fall in [start, end) of a span of the same block;
							// an old start of 1200 matches a span from 1000 to 1999. With no
							// match, the current page stays 0.
							if((currentPageParagraph == i) && (currentPageItem == j) && (currentPageStart >= start) && (currentPageStart < end)) {
								bookInfo.setCurrentPage(pageIndex);
							}
							pageIndex++;
							// Returning early skips setBookInfo, so the previous pagination and
							// flags stay as they were.
							if(cancelled) return;
						}
					}
				} else if(blk.getType() == BlockType.IMAGE && blk.getImageUrl() != null){
					// The resource is fetched here only to test that it loads; getCurrentPageData
					// reads it again for display.
					if(document.getResource(blk.getImageUrl()) != null){
						//	Only image blocks whose resource can be loaded get a page

						//	This page contains an image
						PageSpan pageSpan = new PageSpan(i, j, blk.getType());
						pageSpan.setText(blk.getImageUrl());	//	The image reference is stored as the span text
						bookInfo.addPage(pageSpan);
						pageIndex++;
					}
				}
				j++;
			}
			if(cancelled) return;
		}

		//	Set pagination
		setBookInfo(bookInfo);
		setRepaginationNeeded(false);
		// Refills the block cache for the current page's paragraph; a book with no pages throws
		// IndexOutOfBoundsException here.
		this.getPageItems(bookInfo.getPage(bookInfo.getCurrentPage()).getParagraph());
	}

	/**
	 * Only sets flags; paginate checks them after each text page and each paragraph.
	 */
	public void cancel() {
		cancelled = true;
		if(document != null) {
			document.cancel();
		}
	}

	public int getCurrentPage() {
		return bookInfo.getCurrentPage();
	}

	public int getPageCount() {
		return bookInfo.getPages().size();
	}

	public BookInfo getBookInfo() {
		return bookInfo;
	}

	/**
	 * A text page returns the inclusive range from start to end of its block; offsets beyond the
	 * block's text give an empty string, and any other block type gives the placeholder.
	 */
	public String getPageText(int i) throws IOException {
		PageSpan pageSpan = this.getBookInfo().getPage(i);
		int start = pageSpan.getStart();
		int end = pageSpan.getEnd();
		String text = "";
		PageBlock block = getPageItem(pageSpan.getParagraph(), pageSpan.getItemIndex());
		if(block.getType() == BlockType.TEXT){
			String paragraphText = block.getText();		
			if(end < paragraphText.length() && start < paragraphText.length()) {
				text = paragraphText.substring(start, end + 1);
			}
		} else {
			text = "(image)";
		}
		return text;
	}

	public String getCurrentPageText() throws IOException {
		return getPageText(getCurrentPage());
	}
	
	public BlockType getCurrentPageType(){
		return this.getBookInfo().getPage(getCurrentPage()).getType();
	}
	
	/**
	 * Meaningful for image pages, whose span text holds the image reference.
	 */
	public byte[] getCurrentPageData(){
		return document.getResource(this.getBookInfo().getPage(getCurrentPage()).getText());
	}
	
	/**
	 * Repeated calls for one paragraph, as during pagination, read the document once; alternating
	 * between paragraphs reloads each time.
	 */
	private List<PageBlock> getPageItems(int paragraphIndex) throws IOException {
		//	Reuse the blocks of the last loaded paragraph
		if(cachedPageIndex == null || cachedPageIndex != paragraphIndex) {
			pageItems = document.getPageBlocks(paragraphIndex);
		}
		cachedPageIndex = paragraphIndex;
		
		return pageItems;
	}

	private PageBlock getPageItem(int paragraphIndex, int blockIndex) throws IOException {
		List<PageBlock> items = getPageItems(paragraphIndex);
		return items.get(blockIndex);
	}

	private TextView createTextView(int width, int height, Typeface typeface) {
		TextView tv = new TextView(context);
		tv.setWidth(width);
		tv.setHeight(height);
		tv.setTextSize(textSize);
		tv.setTypeface(typeface);
		// Adds the resource value in pixels to every line with multiplier 1, which raises the line
		// height and so lowers the lines per page.
		tv.setLineSpacing(getLineSpacingAdd(), 1);
		return tv;
	}

	public int getLineSpacingAdd(){
		return context.getResources().getInteger(R.integer.lineSpacingAdd);
	}

	private int getMaxViewPadding() {
		return context.getResources().getInteger(R.integer.maxViewPadding);
	}
	
	private int getMinViewPadding() {
		return context.getResources().getInteger(R.integer.minViewPadding);
	}

	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
	
	public boolean hasBookInfo(){
		return bookInfo != null;
	}
	
	public void setCurrentPage(int currentPage)	{
		this.bookInfo.setCurrentPage(currentPage);
	}

	public Long getFileSize() {
		return fileSize;
	}

	/**
	 * Integer division by 1024 runs before round, so kilobytes are truncated: 500000 bytes gives
	 * 488.0 Kb, and 5000000 gives 4882, then 4.767, shown as 4.8 Mb. Needs loadFile to have set
	 * the size.
	 */
	public String getFileSizeText() {
		Float fileSize = Float.valueOf(Math.round(this.fileSize / (long)1024));
		if(fileSize < 1024) {
			return fileSize.toString() + " Kb";
		} else {
			fileSize = fileSize / Float.valueOf(1024);
			return Float.valueOf((float)Math.round(fileSize * 10) / Float.valueOf((float)10)).toString() + " Mb";
		}
	}

	public String getEncoding() {
		return encoding;
	}

	public static Boolean isSupportedFile(String filePath) {
		Boolean loadFile = false;
		String[] extensions = BookFile.getSupportedExtensions();
		for(int n = 0; n < extensions.length; n++) {
			if(filePath.endsWith("." + extensions[n])) {
				loadFile = true;
				break;
			}
		}
		return loadFile;
	}

	public int getTextSize() {
		return textSize;
	}

	/**
	 * Only flags the change; the caller still has to call repaginate for it to take effect.
	 */
	public void setTextSize(int textSize) {
		if(this.textSize != textSize) {
			this.textSize = textSize;
			this.setRepaginationNeeded(true);
		}
	}

	public boolean isRepaginationNeeded() {
		return repaginationNeeded;
	}

	public void setRepaginationNeeded(boolean repaginationNeeded)	{
		this.repaginationNeeded = repaginationNeeded;
	}

	public ArrayList<HashMap<String, String>> getPageNumberList() {
		ArrayList<HashMap<String, String>> pageNumberList = new ArrayList<HashMap<String, String>>();
		for(int i = 0; i < this.getPageCount(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("PAGE_NUMBER_INDEX", String.valueOf(i + 1));
			pageNumberList.add(map);
		}
		return pageNumberList;
	}

	/**
	 * Padding is counted in millimeters, one per 20 mm of height, capped at the max resource (2
	 * below 480 px width), raised to the min, then converted to pixels. Example: 1920 px at 480
	 * dpi is 102 mm and 5 steps; with a max of 3 that is 0.3 cm, about 57 px.
	 */
	public int getVerticalMargin() {
		int maxViewPadding = this.getMaxViewPadding();
		int minViewPadding = this.getMinViewPadding();

		if(displayMetrics.widthPixels < 480) {
			maxViewPadding = 2;
		}
		int heightMillimeters = (int)Math.round(((float) displayMetrics.heightPixels / displayMetrics.ydpi) * 2.54 * 10);
		int lineCount = Math.round(heightMillimeters / 20f);
		int calculatedPadding = (lineCount > maxViewPadding)? maxViewPadding : lineCount;
		if(calculatedPadding < minViewPadding) calculatedPadding = minViewPadding;

		float centimeters = calculatedPadding / 10f;
		double inches = centimeters / 2.54;
		double pixels = inches * displayMetrics.ydpi;
		return (int)Math.round(pixels);
	}

	/**
	 * Same scheme as getVerticalMargin, with one step per 13 mm of width and the horizontal dpi.
	 */
	public int getHorizontalMargin() {
		int maxViewPadding = this.getMaxViewPadding();
		int minViewPadding = this.getMinViewPadding();

		if(displayMetrics.widthPixels < 480) {
			maxViewPadding = 2;
		}
		int widthMillimeters = (int)Math.round(((float) displayMetrics.widthPixels / displayMetrics.xdpi) * 2.54 * 10);
		int lineCount  = Math.round(widthMillimeters / 13f);
		int calculatedPadding = (lineCount > maxViewPadding)? maxViewPadding : lineCount;
		if(calculatedPadding < minViewPadding) calculatedPadding = minViewPadding;

		float centimeters = calculatedPadding / 10f;
		double inches = centimeters / 2.54;
		double pixels = inches * displayMetrics.xdpi;
		return (int)Math.round(pixels);
	}
	
	/**
	 * False at the last page and also for a book with no pages.
	 */
	public boolean hasNextPage(){
		return this.getCurrentPage() < this.getPageCount() - 1;
	}
	
	public boolean nextPage(){
		boolean canNext = hasNextPage(); 
		if(canNext){
			this.setCurrentPage(this.getCurrentPage() + 1);
		}
		return canNext;
	}

	public boolean hasPreviousPage(){
		return this.getCurrentPage() > 0;
	}

	public boolean previousPage(){
		boolean canPrevious = hasPreviousPage();
		if(canPrevious){
			this.setCurrentPage(this.getCurrentPage() - 1);
		}
		return canPrevious;
	}
	
	private void setBookInfo(BookInfo bookInfo){
		this.bookInfo = bookInfo;
	}
	
	public DisplayMetrics getScreenMetrics(){
		return displayMetrics;
	}
}
