/*
 * Program screen variant that, once created, requires login and passes the session-expired
 * message.
 */
package com.caldarel.conferences;

import android.os.Bundle;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_program)
public class Schedule2Activity extends ProgramActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requireLogin(getString(R.string.session_expired));
	}
	
}
