/*
 * Shows the bundled help page in a WebView and, once it loads, fills in the version label and
 * store link by running JavaScript; for Russian it also reveals a suggestions block. Links do not
 * load inside the view: http and market links are handed to another app.
 */
package com.garvevio.enreaderpro;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvevio.enreaderfree.R;

public class HelpActivity extends BaseActivity {
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);
		
		// Resolve version
		String version;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, code 60 is logged and the label reads n/a.
			ErrorLogger.logError("60", e);
			version = "n/a";
		}
		
		LanguageOption lang = ((EnReaderApplication) getApplication()).getPrefs().getLanguage();
		
		WebView webView = (WebView) findViewById(R.id.help_view);
		// The label gets PRO when the package name contains enreaderpro, else FREE: a versionName
		// of 2.1 becomes 2.1 PRO.
		webView.setWebViewClient(new HelpWebViewClient(getPackageName(), version + (this.getPackageName().contains("enreaderpro") ? " PRO" : " FREE"), lang));
		// Script must be enabled, since onPageFinished edits the page through javascript: URLs.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("file:///android_asset/help/help.html");
		
		// Home is back
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        recycleViewTree(findViewById(R.id.helpLayout));
    	System.gc();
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
    
    private static class HelpWebViewClient extends WebViewClient {
		private final String versionLabel;
		private final String packageName;
		private final LanguageOption language;
		
		public HelpWebViewClient(String packageName, String versionLabel, LanguageOption language) {
			super();
			this.packageName = packageName;
			this.versionLabel = versionLabel;
			this.language = language;
		}
		
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// http and market URLs go to ACTION_VIEW for another app; every URL returns true, so a
			// clicked link does not load in this view and other schemes such as https do nothing.
			if (url != null && (url.startsWith("http://") || url.startsWith("market://"))) {
	            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	            return true;
			} 

			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Runs after each load; void(0) gives the script no value, so the WebView keeps the
			// page instead of replacing it with the result.
			view.loadUrl("javascript:" +
					"document.getElementById('version').innerText = '" + this.versionLabel + "'; " +
					"document.getElementById('googlePlay').innerText = 'https://play.google.com/store/apps/details?id=" + this.packageName + "'; " +
					"document.getElementById('googlePlay').href = 'market://details?id=" + this.packageName + "'; " +
					"void(0);");
			// Calling equals on the constant also works when no language is stored.
			if (LanguageOption.RU.equals(this.language)) {
				view.loadUrl("javascript:" +
						"document.getElementById('suggestions').style.display = 'block'; " +
						"void(0);");
			}
		}
    }	
}
