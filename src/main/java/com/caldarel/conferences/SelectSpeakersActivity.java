/*
 * Lets the user edit a list of speakers, each row holding a name and a picture URL, and returns
 * the result to the caller. Rows are built from the speakers passed in under BUNDLE_SPEAKERS, more
 * empty rows can be added, and any row can be deleted. Every row view is kept both in the
 * container layout and in speakersV, whose order becomes the order of the returned list. Saving
 * reads each row's fields, drops rows with an empty name, and sets RESULT_OK with the list under
 * the same key; cancel and root finish without setting a result.
 */
package com.caldarel.conferences;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldarel.access.services.WSMap;
import com.caldarel.statics.access.CommonAuxiliary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_select_speaker)
public class SelectSpeakersActivity extends EZDrawerActivity {

	@ViewById ViewGroup container;
	
	/**
	 * The same extra key carries both the incoming list and the returned one.
	 */
	public static final String BUNDLE_SPEAKERS = "BUNDLE_SPEAKERS";
	private static final String TAG = "SelectSpeakersActivity";
	
	private SelectSpeakersActivity this_ = this;
	/**
	 * Rows in display order; the delete handlers remove a row from this list and from the
	 * container together, so save never reads a removed row.
	 */
	private List<ViewGroup> speakersV;
	
	public SelectSpeakersActivity() {
		speakersV = new LinkedList<ViewGroup>();
	}
	
	@AfterViews
	void init(){
			@SuppressWarnings("unchecked")
			List<com.caldarel.access.services.WSMap._Data_speaker_basic> speakers = (List<com.caldarel.access.services.WSMap._Data_speaker_basic>) getIntent().getSerializableExtra(BUNDLE_SPEAKERS);
			
			Log.v(TAG, "speakers: " + speakers);
			
			// Each incoming speaker's thumbnail goes into the picture URL field, so it is returned
			// as it was if the user does not edit it.
			for (final com.caldarel.access.services.WSMap._Data_speaker_basic speaker : speakers) {
				final View speakerView = View.inflate(this_, R.layout.speaker_add_item, null);
				TextView speakerName = (TextView)speakerView.findViewById(R.id.speakerName);
				TextView speakerPictureUrl = (TextView)speakerView.findViewById(R.id.pictureURL);
				View deleteButton = speakerView.findViewById(R.id.deleteButton);
				// Removing the row from its parent and from speakersV keeps the two in step.
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						((ViewGroup)speakerView.getParent()).removeView(speakerView);
						speakersV.remove(speakerView);
					}
				});
						
				speakerName.setText(speaker.name);
				speakerPictureUrl.setText(speaker.getThumbnail());
				
				speakersV.add((ViewGroup) speakerView);
				container.addView(speakerView);
			}
				
	}
	
	@Click
	void root(){
		finish();
	}
	
	@Click
	void addNewSpeaker(){
		// A new row starts empty and is saved only once a name is typed into it.
		final ViewGroup v = (ViewGroup) View.inflate(this_, R.layout.speaker_add_item, null);
		View deleteButton = v.findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((ViewGroup)v.getParent()).removeView(v);
				speakersV.remove(v);
			}
		});
		
		container.addView(v);
		speakersV.add(v);
	}
	
	@Click
	void cancel(){
		finish();
	}
	
	@Click
	void save(){
		List<com.caldarel.access.services.WSMap._Data_speaker_basic> list = new ArrayList<WSMap._Data_speaker_basic>();
		
		for (int i = 0; i < speakersV.size(); i++) {
			ViewGroup speakerView = speakersV.get(i);
			
			TextView spName = (TextView) speakerView.findViewById(R.id.speakerName);
			TextView spPic = (TextView) speakerView.findViewById(R.id.pictureURL);
			
			// Rows without a name are dropped and an empty picture field becomes null; for
			// example, a named row with no picture plus an unnamed row with a URL yield one
			// speaker whose picture is null.
			if (CommonAuxiliary.$(spName) && spName.getText().length() > 0){
				Log.v(TAG, "adding speaker: " + spName.getText());
				list.add(new com.caldarel.access.services.WSMap._Data_speaker_basic(
						spName.getText()+"", 
						spPic.getText().length()>0?spPic.getText()+"":null));
			}
		}
		
		Intent data = new Intent();
		// The list is an ArrayList, which is Serializable, so the cast satisfies putExtra.
		data.putExtra(BUNDLE_SPEAKERS, (Serializable) list);
		
		setResult(RESULT_OK, data);
		Log.v(TAG, "speaker list size: " + list.size());
		
		finish();
	}
	
}
