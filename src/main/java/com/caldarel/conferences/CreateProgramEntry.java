/*
 * Shows the activity_create_program_entry layout with no setup; its back button click finishes the
 * activity.
 */
package com.caldarel.conferences;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_create_program_entry)
public class CreateProgramEntry extends EZDrawerActivity{
	
	@AfterViews
	void init(){
		
	}


	@Click
	void backButton(){
		finish();
	}
}
