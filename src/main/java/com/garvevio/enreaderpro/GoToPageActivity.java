/*
 * Shows the current book's pages as a list and returns the tapped row as the page index. State
 * outlives the activity in static fields and in TransientStore: the last book's path and size, the
 * first visible row, and a cached page list. A different path or size clears that state, so a
 * reopened list restores its scroll point only for the same book.
 */
package com.garvevio.enreaderpro;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garvevio.enreaderfree.R;
import com.garvevio.enreaderpro.holder.TransientStore;
import com.garvevio.enreaderpro.pagination.BookReader;

import java.util.ArrayList;
import java.util.HashMap;

public class GoToPageActivity extends ListActivity {
	private static String lastBookPath = null;
	private static Long lastFileSize = null;
	private static Integer savedPosition = null;
	
    private ArrayList<HashMap<String, String>> pageItems = null;
	private BookReader bookReader = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that leaving by back or home reports RESULT_CANCELED with the incoming
        // intent.
        setResult(RESULT_CANCELED, getIntent());
        setContentView(R.layout.goto_page_activity);
        
        // Get app data
        bookReader = ((EnReaderApplication) getApplication()).getBookReader();
        // equals returns false against a null field, so the first opening also clears the cache.
        if (!bookReader.getBookInfo().getPath().equals(lastBookPath) || !bookReader.getFileSize().equals(lastFileSize) || lastBookPath == null || lastFileSize == null)
        	clearCache();
    	
        // Set Locale/Language
		LanguageOption lang = ((EnReaderApplication) getApplication()).getPrefs().getLanguage();
		if (lang != null) 
			BaseActivity.setAppLocale(getApplicationContext(), lang.getLocale());
        
		// Save Book info
        lastBookPath = bookReader.getBookInfo().getPath();
        lastFileSize = bookReader.getFileSize();
        
        
        // Load cached set of pages
        if (TransientStore.get("STORE_LIST_KEY") != null) {
        	// A shallow copy of the stored list is taken and the entry removed, so a stored list
        	// is used at most once.
        	pageItems = (ArrayList<HashMap<String, String>>) ((ArrayList<HashMap<String, String>>) TransientStore.get("STORE_LIST_KEY")).clone();
        	TransientStore.remove("STORE_LIST_KEY");
        }
    	
        // Generate new set
        if (pageItems == null)
        	pageItems = bookReader.getPageNumberList();
        
        final SimpleAdapter adapter = new SimpleAdapter(
        		getApplicationContext(),
        		pageItems,
        		R.layout.goto_page_activity_row,
        		new String[] { "PAGE_NUMBER_INDEX", "CONTENT_INDEX" },
        		new int[] {R.id.goto_row_page_number, R.id.goto_row_page_content});
        
        // Once the adapter is set, the list scrolls to the row saved in onPause or, on a fresh
        // open, three rows above the current page: page 10 selects row 7, so the current page
        // shows about three rows down, and pages 0 to 3 select themselves. Row index is taken as
        // page index.
        setListAdapter(adapter);
        
        // Restore previous position
        if (savedPosition == null) {
        	// Set current position. Shift to 3 lines from top
        	if (bookReader.getCurrentPage() > 3) 
        		setSelection(bookReader.getCurrentPage() - 3);
        	else
        		setSelection(bookReader.getCurrentPage());
        } else
        	setSelection(savedPosition);
        
		// Home is back
		getActionBar().setDisplayHomeAsUpEnabled(true);
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Return the selected page to the caller
		getIntent().putExtra("PAGE_INDEX", position);
		setResult(RESULT_OK, getIntent());
		finish();
	}

	@Override
	protected void onPause() {
		// Kept in a static field so the next opening of the same book can restore this scroll
		// point.
		savedPosition = getListView().getFirstVisiblePosition();
		super.onPause();
	}
    
    /**
     * Public so other code can drop the cached list and scroll point, as onCreate does when the
     * book changes.
     */
    public static void clearCache() {
    	TransientStore.remove("STORE_LIST_KEY");
    	savedPosition = null;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
}
