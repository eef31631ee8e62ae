/*
 * Image button whose three constructors, used both by XML inflation and by code, all call init, so
 * it always starts with the google_translate_s_btn drawable; it adds nothing beyond that image.
 */
package com.garvevio.enreaderpro.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.garvevio.enreaderfree.R;

public class GoogleTranslateSentenceButton extends ImageButton {

	public GoogleTranslateSentenceButton(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init();
	}

	public GoogleTranslateSentenceButton(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init();
	}

	public GoogleTranslateSentenceButton(Context context) {
	    super(context);
	    init();
	}
	
	private void init() {
		setImageResource(R.drawable.google_translate_s_btn);
	}
}
