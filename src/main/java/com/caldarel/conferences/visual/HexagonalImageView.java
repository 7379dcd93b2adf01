/*
 * An image view that loads a picture from a URL string, a Uri or a file through Picasso. Each load
 * resizes the picture to 200 by 200 with a center crop and then applies HexagonalTransformation
 * before display.
 */
package com.caldarel.conferences.visual;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.ui.HexagonalTransformation;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class HexagonalImageView extends ImageView {

	public HexagonalImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public HexagonalImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HexagonalImageView(Context context) {
		super(context);
		init();
	}
	
	public void init() {
	}
	
	public void setImage(String url) {
		// Picasso gets the application context, while the transformation gets this view's context.
		Picasso
		.with(getContext().getApplicationContext())
		.load(url)
		.resize(200,200)
		.centerCrop()
		.transform(new HexagonalTransformation(getContext()))
		.into(this);
	}
	
	public void setImage(Uri uri) {
		setImage(uri, null);
	}
	
	public void setImage(Uri uri, Callback callback) {
		RequestCreator creator = Picasso
		.with(getContext().getApplicationContext())
		.load(uri)
		.resize(200,200)
		.centerCrop()
		.transform(new HexagonalTransformation(getContext()));
		// With a callback, Picasso reports the load's success or failure to it; otherwise the
		// plain into is used.
		if(CommonAuxiliary.$(callback))
			creator.into(this, callback);
		else
			creator.into(this);
	}
	
	public void setImage(File file) {
		Picasso
		.with(getContext().getApplicationContext())
		.load(file)
		.resize(200,200)
		.centerCrop()
		.transform(new HexagonalTransformation(getContext()))
		.into(this);
	}
}
