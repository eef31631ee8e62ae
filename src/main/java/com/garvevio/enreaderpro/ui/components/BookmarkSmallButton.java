/*
 * Smaller bookmark image button: each of the three constructors calls init, which sets the
 * bookmark_small drawable, so inflated and code-built buttons look the same.
 */
package com.garvevio.enreaderpro.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.garvevio.enreaderfree.R;

public class BookmarkSmallButton extends ImageButton{

	public BookmarkSmallButton(Context context, AttributeSet attrs, int defStyle) 
	{
	    super(context, attrs, defStyle);
	    init();
	}

	public BookmarkSmallButton(Context context, AttributeSet attrs) 
	{
	    super(context, attrs);    
	    init();
	}

	public BookmarkSmallButton(Context context) 
	{
	    super(context);
	    init();
	}
		
	/**
	 * Can be called again to restore the small bookmark drawable after another image was set.
	 */
	public void updateImage() 
	{
		setImageResource(R.drawable.bookmark_small);				
	}
	
	private void init() 
	{
		updateImage();
	}
}
