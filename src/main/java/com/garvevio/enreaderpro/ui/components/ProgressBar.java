/*
 * Thin horizontal line drawn along the top edge, with its length set by a progress value taken as
 * a percentage of the width. reset turns it red with a 5-pixel stroke at zero, setProgress moves
 * it, and complete switches to the progress colour at full width. Redraws use postInvalidate,
 * which may be called from any thread.
 */
package com.garvevio.enreaderpro.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProgressBar extends View {

	private static final int progressColor = Color.parseColor("#147717");
    private Paint paint = new Paint();
    private int progress = 0;
    
	public ProgressBar(Context context) {
		super(context);
	}

	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void reset() {
		paint.setColor(Color.RED);
        paint.setStrokeWidth(5);
                
        progress = 0;
        
        postInvalidate();
	}
	
	public void setProgress(int progress) {
		this.progress = progress;
		postInvalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	        // The length is width/100 times progress; for example, 25 on a 400-pixel view draws
	        // 100 pixels. Values are not clamped.
	        canvas.drawLine(0, 0, (getWidth()/100f)*progress, 0, paint);
	}
	
	public void complete() {
		paint.setColor(progressColor);
		progress = 100;
		postInvalidate();
	}
}
