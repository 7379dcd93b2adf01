package com.caldarel.modules.login.auxil;

import android.content.Intent;
import android.os.Bundle;

/**
 * Receives an activity's lifecycle callbacks. Every method does nothing here, so a subclass
 * overrides only those it needs.
 */
public class ActivityLifeCycleImpl {

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
