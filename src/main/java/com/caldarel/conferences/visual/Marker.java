/*
 * Custom view that draws a marker bitmap at its top-left corner, tinted by a colour filter;
 * setColor replaces the filter and redraws, and the marker starts white.
 */
package com.caldarel.conferences.visual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;

import com.caldarel.conferences.R;

public class Marker extends View{
	private static final String TAG = "Marker";
	
	private Paint paint;
	private Bitmap image;
	
	public Marker(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	public Marker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public Marker(Context context) {
		super(context);
		init();
	}
	
	public void setColorResId(int colorId){
		setColor(getResources().getColor(colorId));
	}
	
	public void setColor(int color){
		// SRC_IN keeps the bitmap's alpha and replaces its colour, so every non-transparent pixel
		// takes the given colour.
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		invalidate();
	}

	private void init() {
		// The paint must exist before setColorResId runs, because that call sets a filter on it.
		paint = new Paint();
		setColorResId(android.R.color.white);
		image = BitmapFactory.decodeResource(getResources(), R.drawable.marker);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The bitmap is drawn at its natural size at 0,0, not fitted to the view's size.
		canvas.drawBitmap(image, 0, 0, paint);
	}
}
