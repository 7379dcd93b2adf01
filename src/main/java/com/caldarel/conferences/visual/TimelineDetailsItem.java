package com.caldarel.conferences.visual;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldarel.access.services.WSGuidemarks;
import com.caldarel.conferences.R;
import com.caldarel.statics.access.CommonAuxiliary;
import com.squareup.picasso.Picasso;

/**
 * Inflates the timeline item layout into itself and keeps its thumbnail and image views.
 */
public class TimelineDetailsItem extends FrameLayout {
	
	private View thumbnail, image;
	
	public TimelineDetailsItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public TimelineDetailsItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public TimelineDetailsItem(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		// Attached directly to this frame, so the findViewById calls below find the layout's
		// children.
		inflate(getContext(), R.layout.timeline_details_item, this);
		thumbnail = findViewById(R.id.thumbnail);
		image = findViewById(R.id.image);
	}
	
	/**
	 * Shows the thumbnail at once and the picture over it when loaded, the poster's name with the
	 * description, and the like and comment counts.
	 */
	/**
	 * The poster's name in bold, then the description. Both are escaped, so user text is never
	 * read as HTML.
	 */
	public static Spanned posterText(WSGuidemarks._Data item) {
		return Html.fromHtml("<b>"+TextUtils.htmlEncode(String.valueOf(item.username))+"</b> "+TextUtils.htmlEncode(String.valueOf(item.description)));
	}

	public void setData(WSGuidemarks._Data item) {
		Picasso.with(getContext()).load(item.thumbnail).into((ImageView) thumbnail);
		Picasso.with(getContext()).load(item.value).resize(900, 900).centerInside().rotate(CommonAuxiliary.getAngleToRotate(item.getDataExtra().orientation)).into((ImageView) image);
		((TextView) findViewById(R.id.titleTV)).setText(posterText(item));
		((TextView) findViewById(R.id.numLikes)).setText(""+item.numLikes);
		((TextView) findViewById(R.id.numComments)).setText(""+item.numComments);
	}
	
}
