/*
 * Play button with three images (play, loading and error). It starts in the play state. Its
 * loading flag is true only between showLoading and the next showPlay or showError.
 */
package com.garvevio.enreaderpro.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.garvevio.enreaderfree.R;

public class PlayButton extends ImageButton {

	private boolean loading = false;
	
	public PlayButton(Context context) {
	    super(context);
	    init();
	}

	public PlayButton(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init();
	}

	public PlayButton(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init();
	}
	
	public void showLoading() {
		setImageResource(R.drawable.play_audio_btn_loading);
		// Only this state sets the flag, so isLoading matches the loading image.
		loading = true;
	}
	
	public void showPlay() {
		setImageResource(R.drawable.play_audio_btn);
		loading = false;
	}
	
	public void showError() {
		setImageResource(R.drawable.play_audio_btn_error);
		loading = false;
	}
	
	private void init() {
		showPlay();
	}
	
	public boolean isLoading()
	{
		return loading;
	}
}
