/*
 * Loads a remote page chosen by the stored language code and device size into a WebView, and
 * recycles its views on destroy.
 */
package com.garvevio.enreaderpro;

import android.os.Bundle;
import android.webkit.WebView;

import com.garvevio.enreaderfree.R;

public class LikeActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.like_activity);
		
		LanguageOption lang = ((EnReaderApplication) getApplication()).getPrefs().getLanguage();
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		// A code of en on a phone gives like_en_phone.html; a language must be stored, since
		// getCode is called on it.
		String pageUrl = "http://www.appsite.example/" + "like" + "_" + lang.getCode() + "_" + (isTablet ? "tablet" : "phone") + ".html";
		
		// WebView
		WebView webView = (WebView) findViewById(R.id.like_view);
		webView.loadUrl(pageUrl);
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        recycleViewTree(findViewById(R.id.likeLayout));
    	System.gc();
    }
	
}
