/*
 * Shows a screen that offers gallery or camera as the picture source, optionally over a background
 * image whose URL comes in the intent. It reports the choice to the caller as a result code and
 * then closes.
 */
package com.caldarel.camera;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.caldarel.statics.access.CommonAuxiliary;
import com.squareup.picasso.Picasso;

public class ImageTypeChooserActivity extends Activity {

	/**
	 * These custom codes are kept apart from RESULT_OK (-1) and RESULT_CANCELED (0). A back press
	 * yields RESULT_CANCELED, which matches neither choice.
	 */
	static public final int RESULTCODE_FROM_GALLERY = 10;
	static public final int RESULTCODE_FROM_CAMERA = 20;
	static public final String BUNDLE_BG_URL = "BUNDLE_BG_URL";
	private ImageTypeChooserActivity activity = this;
	private ImageView bgcover;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_type_chooser);
		bgcover = (ImageView) findViewById(R.id.bgcover);
		String bgUrl = getIntent().getStringExtra(BUNDLE_BG_URL);
		if(CommonAuxiliary.$(bgUrl) && bgUrl.length()>0) {
			// Picasso loads the image asynchronously into the cover view, so the buttons work
			// before it appears.
			Picasso.with(activity.getApplicationContext()).load(bgUrl).into(bgcover);
		}
		
		View fromGallery = findViewById (R.id.fromGallery);
		View fromCamera = findViewById (R.id.fromCamera);
		fromGallery.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULTCODE_FROM_GALLERY);
				ImageTypeChooserActivity.this.finish();
			}
		});
		fromCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULTCODE_FROM_CAMERA);
				ImageTypeChooserActivity.this.finish();
			}
		});
	}

}
