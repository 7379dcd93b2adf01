/*
 * A loading indicator made of a logo image and a progress area, inflated from a layout by every
 * constructor. setStyle swaps the logo for one of three icons, and setProgressVisible shows or
 * removes the progress area. Both rely on the views that init looks up.
 */
package com.caldarel.conferences.visual;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.caldarel.conferences.R;

public class EZLoadingView extends FrameLayout {

	public static enum STYLE {
		DARK,
		LIGHT,
		BLUE
		
	};
	private View progressContainer;
	private View progress;
	private ImageView ezlogo;

	/**
	 * Starts from the white icon so an unmatched style still gets a logo; LIGHT and the default
	 * branch give the same result.
	 */
	public void setStyle(STYLE style) {
		int icon = R.drawable.ezconf_icon_white;
		switch(style) {
		case LIGHT:
			icon = R.drawable.ezconf_icon_white;
			break; 
		case DARK:
			icon = R.drawable.ezconf_logo_b;
			break; 
		case BLUE:
			icon = R.drawable.ezconf_icon_blue;
			break; 
		default:
			break;
		}
		ezlogo.setImageResource(icon);
	}

	public EZLoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public EZLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EZLoadingView(Context context) {
		super(context);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.ez_loading, this);
		progress = findViewById(R.id.progress);
		progressContainer = findViewById(R.id.progressContainer);
		ezlogo = (ImageView) findViewById(R.id.ezlogo);
		blink(ezlogo);
		// Asks for content width and full parent height, though a parent may still replace these
		// params when it adds the view.
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Only makes the view visible; no animation is applied.
	 */
	private void blink(View v) {
		v.setVisibility(View.VISIBLE);
	}
	
	public void setProgressVisible(boolean visible) {
		if(visible)
			progressContainer.setVisibility(View.VISIBLE);
		else
			progressContainer.setVisibility(View.GONE);
	}

}
