/*
 * Drawer activity that shows the navigation layout and binds its title image view; init does
 * nothing after injection.
 */
package com.caldarel.conferences;

import android.widget.ImageView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_navigation)
public class NavigationActivity extends EZDrawerActivity {

	@ViewById
	ImageView title;
	@AfterViews
	void init() {
	}
}
