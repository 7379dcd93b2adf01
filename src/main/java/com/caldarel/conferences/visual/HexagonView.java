/*
 * A tile made of a color-tinted hexagon background, an icon on top, a subtitle and a notification
 * badge. Every constructor inflates the layout and, when XML attributes are given, applies a
 * color, icon and subtitle from them. Code can set these later through setData, setColor,
 * setColorResId and setSubtitle. enable and disable fade the content and switch clicking, and
 * isEnabled reports a flag kept by those two methods.
 */
package com.caldarel.conferences.visual;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldarel.conferences.R;
import com.caldarel.statics.access.CommonAuxiliary;

public class HexagonView extends FrameLayout {

	private ImageView heximg;
	private ImageView topimg;
	private TextView subtitle;
	private TextView notificationCount;
	private Paint paint;
	private int bgcolorResId;
	private boolean enabled = true;

	public HexagonView(Context context) {
		super(context);
		init(context, null);
	}

	public HexagonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public HexagonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public void init(Context context, AttributeSet attrs) {
		inflate(context, R.layout.hex, this);
		heximg = (ImageView) findViewById(R.id.heximg);
		topimg = (ImageView) findViewById(R.id.topimg);
		subtitle = (TextView) findViewById(R.id.subtitle);
		notificationCount = (TextView) findViewById(R.id.notificationCount);
		// A TextView runs marquee scrolling only while selected, so this lets a long subtitle
		// scroll if the layout asks for marquee.
		subtitle.setSelected(true);
		if (CommonAuxiliary.$(attrs)) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HexagonView, 0, 0);
			// Attributes are read by position in the HexagonView styleable, in the order
			// background color, icon, subtitle. Both the color and the icon must be set for
			// anything to be applied.
			bgcolorResId = a.getResourceId(0, 0);
			int setIcon = a.getResourceId(1, 0);
			String setSubtitle = a.getString(2);
			a.recycle();
			if (bgcolorResId != 0 && setIcon != 0) {
				setData(getResources().getColor(bgcolorResId), BitmapFactory.decodeResource(getResources(), setIcon), setSubtitle);
			}
		}
	}

	public void setData(int color, Bitmap image, String subtitle) {
		setColor(color);
		topimg.setImageBitmap(image);
		this.subtitle.setText(subtitle);
		showSubtitle();
	}

	public void setColor(int color) {
		// The hex mask is tinted by a color filter, so the argument must be a color value, not a
		// resource id; setColorResId does that lookup.
		heximg.setImageResource(R.drawable.hex_mask);
		heximg.setColorFilter(color);
		heximg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	}

	public void setColorResId(int colorResId) {
		bgcolorResId = colorResId;
		setColor(getContext().getResources().getColor(bgcolorResId));
	}

	/**
	 * Only ever shows the subtitle; empty text leaves its visibility as it was.
	 */
	public void showSubtitle() {
		if (subtitle.length() > 0)
			subtitle.setVisibility(View.VISIBLE);
	}

	public void disable() {
		topimg.setAlpha(0.5f);
		subtitle.setAlpha(0.5f);
		setClickable(false);
		setEnabled(false);
		enabled = false;
	}

	public void enable() {
		topimg.setAlpha(1f);
		subtitle.setAlpha(1f);
		setClickable(true);
		setEnabled(true);
		enabled = true;
	}

	/**
	 * Returns the flag set by enable and disable, so a direct setEnabled call elsewhere does not
	 * change what this reports.
	 */
	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public void setSubtitle(String str) {
		subtitle.setText(str);
		showSubtitle();
	}

	public void setNotificationCount(int count) {
		// Zero or a negative count hides the badge, while 3 shows the text "3".
		if (count <= 0)
			notificationCount.setVisibility(View.GONE);
		else {
			notificationCount.setText(count + "");
			notificationCount.setVisibility(View.VISIBLE);
		}
	}

}
