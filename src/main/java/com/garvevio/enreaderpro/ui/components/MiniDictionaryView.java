/*
 * Small translucent view showing one line of dictionary text. It can only be built through
 * MiniDictionaryViewBuilder, because the constructor is private. The builder records text size,
 * background colour and night mode and applies them to a new view in build. Text colour depends on
 * two flags together: red for the newest tip, otherwise white in night mode and black by day.
 */
package com.garvevio.enreaderpro.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvevio.enreaderfree.R;

public class MiniDictionaryView extends LinearLayout {
	
	private static final int blackColor = Color.parseColor("#000000");
	private static final int whiteColor = Color.parseColor("#ffffff");
	private static final int redColor = Color.parseColor("red");
	
	private final TextView textView;
	
	private boolean nightMode = false;
	private boolean newestTip = false;
	
	private MiniDictionaryView(Context context) {
		super(context);
		
		LayoutInflater.from(context).inflate(R.layout.dictionary_mini, this, true);
		textView = (TextView) findViewById(R.id.txt);
		// setAlpha exists only from Honeycomb on, so older devices show the view fully opaque.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.setAlpha(0.8f);
		}
	}
	
	public void setTextSize(float textSize) {
	    	textView.setTextSize(textSize);
	    	
	    	LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    	// Pulls the text up by half its size; for example, a size of 20 gives a top margin of
	    	// -10.
	    	params.setMargins(0, (int)(-0.5*textSize), 0, 0);
	    	
	    	textView.setLayoutParams(params);
	}
	
	public void setText(String text)
	{
		textView.setText(text);
	}
	
	@Override
	public void setBackgroundColor(int color)
	{
		// Colours the first child, the root inflated from dictionary_mini, rather than this
		// LinearLayout itself.
		getChildAt(0).setBackgroundColor(color);
	}
	
	public int getLineHeight()
	{
		return textView.getLineHeight();
	}
	
	public void setNewestTipHighlight(boolean isNewest)
	{
		newestTip = isNewest;
		textView.setTextColor(isNewest ? redColor : nightMode ? whiteColor : blackColor);
	}
	
	public void setNightMode(boolean isNightMode)
	{
		this.nightMode = isNightMode;
		// Leaves a red newest-tip colour in place; the flag is still stored, so turning the
		// highlight off later picks white or black correctly.
		if(!newestTip)
			textView.setTextColor(isNightMode ? whiteColor : blackColor);
	}
	
	public void setNewestCreatedTip(boolean newestTip) {
		this.newestTip = newestTip;
		textView.setTextColor(newestTip ? redColor : nightMode ? whiteColor : blackColor);
	}
	
	public static MiniDictionaryViewBuilder builder(Context context) {
		return new MiniDictionaryViewBuilder(context);
	}
	
	public static class MiniDictionaryViewBuilder {
		private final Context context;
		private Float textSize = null;
		private Integer backgroundColor = null;
		private boolean nightMode = false;
		
		public MiniDictionaryViewBuilder (Context context) {
			this.context = context;
		}
		
		public void setTextSize(float textSize) {
			this.textSize = textSize;
		}
		
		public MiniDictionaryView build() {
			MiniDictionaryView dictionaryView = new MiniDictionaryView(context);
			if(textSize != null) {
				dictionaryView.setTextSize(textSize);
			}
			if(backgroundColor != null) {
				dictionaryView.setBackgroundColor(backgroundColor);
			}
			
			// Night mode is always applied, so a built view gets black or white text even when
			// nothing else was set.
			dictionaryView.setNightMode(nightMode);
			
			return dictionaryView;
		}
		
		public Float getTextSize() {
			return this.textSize;
		}
		
		public Integer getBackgroundColor() {
			return this.backgroundColor;
		}
		
		public void setNightMode(boolean nightMode) {
			this.nightMode = nightMode;
		}
	}
}
