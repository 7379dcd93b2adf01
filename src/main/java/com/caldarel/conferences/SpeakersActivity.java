/*
 * Lists speakers taken from the keynotes of a _Data item passed under BUNDLE_ITEM_DETAILS, over a
 * background image from the same item. Tapping a speaker calls showTalksForSpeaker, which scans
 * the item's program for talks with that exact speaker name and opens TalkDetailsActivity_ on the
 * first match. The static helpers read only their arguments, so other screens can call them with
 * their own item.
 */
package com.caldarel.conferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldarel.access.services.WSMap._Data;
import com.caldarel.access.services.WSMap._Data_program;
import com.caldarel.conferences.data.Speaker;
import com.caldarel.conferences.visual.HexagonalImageView;
import com.caldarel.statics.access.CommonAuxiliary;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_speakers)
public class SpeakersActivity extends EZDrawerActivity {

	private static final String TAG = "SpeakersActivity";
	@ViewById ImageView bgcover;
	@ViewById ListView listview;
	private _Adapter adapter;
	private _Data item;
	private SpeakersActivity this_ = this;
	
	@AfterViews
	protected void init(){
		// The item must be read before the adapter is built, because the adapter constructor reads
		// item.keynotes.
		item = (_Data) getIntent().getSerializableExtra("BUNDLE_ITEM_DETAILS"); 
		CommonAuxiliary.check$("item to show passed on BUNDLE", item);
		adapter = new _Adapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position maps straight into the adapter's speakers list.
				String speakerName = adapter.getItem(position).getName();
				showTalksForSpeaker(this_, item, speakerName);
			}
		});

		Picasso.with(this_).load(item.image).into(bgcover);
	}
	
	/**
	 * Opens talk details for the speaker's first talk, or does nothing when there is none.
	 */
	public static void showTalksForSpeaker(Context context, _Data item, String speakerName) {
		Log.d(TAG, "showTalksForSpeaker item: " + item + ", speakerName: " + speakerName);
		List<_Data_program> talks = getTalksForSpeaker(speakerName, item);
		Log.v(TAG, "talks for speaker: " + talks);
		
		// Nothing opens when no talk matches or when getTalksForSpeaker returns null.
		if (CommonAuxiliary.$(talks) && talks.size() > 0) {
			Intent intent = new Intent(context, TalkDetailsActivity_.class);
			// Only the first match is shown, in the program map's iteration order.
			intent.putExtra("BUNDLE_TALK", talks.get(0));
			context.startActivity(intent);
		}
	}
	
	public static List<com.caldarel.access.services.WSMap._Data_program> getTalksForSpeaker(String speakerName, _Data item) {
		// Returns null when program or speakerName is null, an empty list when nothing matches,
		// and otherwise every talk in every program entry whose speaker name equals speakerName
		// exactly, case included.
		List<_Data_program> talks = null;
		if (item.program == null) {
			Log.e(TAG, "program is null");
		} else if (speakerName == null) {
			Log.e(TAG, "speakerName is null");
		} else {
			talks = new ArrayList<_Data_program>();
			
			Map<String, List<_Data_program>>  programs = item.program;
			for (Entry<String, List<_Data_program>> entry : programs.entrySet()) {
				for (_Data_program s : entry.getValue()) {
					if (speakerName.equals(s.getSpeakerName())) {
						talks.add(s);
					}
				}
			}
		}
		
		return talks;
	}
	
	private class _Adapter extends BaseAdapter {
		private List<Speaker> speakers;
		
		public _Adapter() {
			this.speakers = new ArrayList<Speaker>();
			// Each keynotes entry becomes one Speaker built from its key and value; with no item
			// or no keynotes the list stays empty.
			if (CommonAuxiliary.$(item) && CommonAuxiliary.$(item.keynotes)) {
				for (Entry<String, String> e : item.keynotes.entrySet()) {
					speakers.add(new Speaker(e.getKey(), e.getValue()));
				}
			}
		}

		@Override
		public int getCount() {
			return speakers.size();
		}

		@Override
		public Speaker getItem(int position) {
			return speakers.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Speaker item = getItem(position);
			
			View v = View.inflate(this_, R.layout.contacts_item, null);
			TextView company = (TextView) v.findViewById(R.id.company);
			TextView name = (TextView) v.findViewById(R.id.name);
			HexagonalImageView face = (HexagonalImageView) v.findViewById(R.id.face);
			
			int bgcolorResId;
			if (position%2 == 0) {
				// Rows alternate between menu_color_1 on even positions and menu_color_2 on odd
				// ones.
				bgcolorResId = R.color.menu_color_1;
			} else {
				bgcolorResId = R.color.menu_color_2;
			}
			
			v.setBackgroundColor(this_.getResources().getColor(bgcolorResId));
			
			name.setText(item.getName());
			// The face string is parsed as a URI for the hexagonal image view.
			face.setImage(Uri.parse(item.getFace()));
			return v;
		}
		
	}

}
