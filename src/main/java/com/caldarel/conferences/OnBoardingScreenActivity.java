/*
 * Two-page onboarding pager over a background image. The first page's button moves to page two.
 * The second page's button calls closeThis, which stores SP_ONBOARDING_OPENED as true in the
 * default shared preferences and finishes the activity. The skip button also calls closeThis but
 * is hidden.
 */
package com.caldarel.conferences;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class OnBoardingScreenActivity extends Activity {
	public final static String SP_ONBOARDING_OPENED = "SP_ONBOARDING_OPENED";

	private ViewPager viewpager;
	private ImageView bgcover;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onboarding_screen);
		bgcover = (ImageView) findViewById(R.id.bgcover);
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		View skip = findViewById(R.id.skip);
		viewpager.setAdapter(new _Adapter());

		// The skip button is hidden, but its listener is still set, so making it visible would let
		// it close onboarding.
		skip.setVisibility(View.GONE);

		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeThis();
			}
		});

		// The background is decoded down to 300 by 300 and center-cropped.
		Picasso.with(this).load(R.drawable.bg1).resize(300, 300).centerCrop().into(bgcover);
	}

	private void closeThis() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(SP_ONBOARDING_OPENED, true);
		// commit() writes the flag synchronously before the activity finishes.
		editor.commit();
		finish();
	}

	private class _Adapter extends PagerAdapter {
		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page whenever the adapter reports a
			// change.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v;

			// Position 0 is the first screen; every other position, which here means only 1, gets
			// the closing screen.
			if (position == 0) {
				v = View.inflate(container.getContext(), R.layout.onboarding_screen1, null);
				View nextButton = v.findViewById(R.id.nextButton);
				nextButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						viewpager.setCurrentItem(1);
					}
				});
			} else {
				v = View.inflate(container.getContext(), R.layout.onboarding_screen2, null);
				View nextButton = v.findViewById(R.id.nextButton);
				nextButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						closeThis();
					}
				});
			}

			((ViewPager) container).addView(v);
			// The inflated view is its own key object, which is why isViewFromObject compares
			// identity.
			return v;
		}
	}
}
