/*
 * Adds to the picture details screen a link between the picture and a talk. On create and on each
 * new intent it reads the map item, fetches its schedule and looks at the talks happening now.
 * With one, that talk is linked directly; with several, SelectTalkActivity_ opens by itself; with
 * none, the label reads "nothing". A talk picked in the selector comes back through
 * onActivityResult and replaces the link, while a return without a talk clears it.
 */
package com.caldarel.conferences;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSMap._Data;
import com.caldarel.access.services.WSMap._Data_program;
import com.caldarel.camera.PictureDetailsActivity;
import com.caldarel.conferences.data.ProgramScheduleSingleton;
import com.caldarel.statics.access.CommonAuxiliary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TalkPictureDetailsActivity extends PictureDetailsActivity {

	private TalkPictureDetailsActivity this_ = this;
	/**
	 * Request code that ties the selector's result to onActivityResult.
	 */
	private static final int REQUESTCODE_SELECT_TALK_ID = 5671;
	private WSMap._Data map;
	/**
	 * Set true when several current talks made this screen open the selector by itself; each
	 * schedule load resets it.
	 */
	private boolean alreadyOpenedSelectorForMultipleHappening;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The click is wired only when associateTV exists; REORDER_TO_FRONT reuses a running
		// selector, which then gets the new extras through its onNewIntent.
		if (associateTV != null){
			associateTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(this_,SelectTalkActivity_.class);
					intent.putExtra("BUNDLE_ITEM_DETAILS", map);
					intent.putExtra(SelectTalkActivity.BUNDLE_IMAGE,imagePath);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivityForResult(intent, REQUESTCODE_SELECT_TALK_ID);
				}
			});

		}


		initIntent();

	}

	private void loadTalkToAssociate(){
		alreadyOpenedSelectorForMultipleHappening = false;
		ProgramScheduleSingleton.getInstance(this_, map.id, new RestJsonCall.SimpleCommunicationListener(){

			@Override
			public void onSuccess(Object response) {
				super.onSuccess(response);
				Map<String, List<_Data_program>> program = (Map<String, List<_Data_program>>) response;
				List<_Data_program> happeningNow = ProgramScheduleSingleton.getHappeningNow(program);
				updateAssociationString(happeningNow);
			}

			@Override
			public void onFailure() {
				super.onFailure();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
					}
				});
			}

			@Override
			public void onUnableToConnect() {
				super.onUnableToConnect();
				// Treats a connection failure like any other failure.
				onFailure();
			}
		});
	}
	
	private void updateAssociationString(List<_Data_program> happeningNow) {
		try {
			String associateToStr = "nothing";
			if (happeningNow!=null) {
				// One current talk: the label uses its title cut to 50 characters, and the
				// destination becomes its mapPointID.
				if (happeningNow.size() == 1) {
					associateToStr = CommonAuxiliary.trimString(happeningNow.get(0).title, 50, true);
					destinationMapPointId = happeningNow.get(0).mapPointID;
				} else if (happeningNow.size() > 1) {
					alreadyOpenedSelectorForMultipleHappening = true;

					// Several current talks: the simulated click opens the selector so the user
					// picks one.
					associateTV.performClick();
				}
			}
			// With null or an empty list the label reads "associated to nothing".
			associateTV.setText(Html.fromHtml("associated to <b>"+associateToStr+"</b> <font color=\"blue\">edit</font>"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.intent = intent;
		initIntent();
	}
	
	private Intent intent = null;
	@Override
	public Intent getIntent() {
		return intent != null ? intent : super.getIntent();
	}
	
	private void initIntent(){
		// map must be set before loadTalkToAssociate, which reads map.id.
		map = (_Data) getIntent().getSerializableExtra("BUNDLE_ITEM_DETAILS");

		loadTalkToAssociate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode==REQUESTCODE_SELECT_TALK_ID){
			_Data_program selectedTalk=null;
			if (data != null ){
				selectedTalk = (_Data_program) data.getSerializableExtra(SelectTalkActivity.BUNDLE_SELECTED_TALK);
				if (selectedTalk!=null) {
					destinationMapPointId = selectedTalk.id;
					// Wraps the chosen talk in a one-item list so updateAssociationString shows
					// its title.
					List<_Data_program> happeningNow = new ArrayList<>();
					happeningNow.add(selectedTalk);
					updateAssociationString(happeningNow);
					return;
				}
			}
			// A cancelled or empty result clears the destination to -1 and shows "nothing".
			destinationMapPointId=-1;
			updateAssociationString(null);
		}
	}
}
