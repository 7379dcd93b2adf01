/*
 * Shows the talks of the current map's programme schedule as a searchable list and returns the one
 * the user taps to the caller. initIntent builds a fresh _Adapter, whose constructor requests the
 * schedule from ProgramScheduleSingleton. The response is flattened into one list on the UI
 * thread, and the list then scrolls near the first talk for which isNow() holds. TopSearchView
 * drives the adapter's Filter, which matches the typed text against titles and speaker names. A
 * tapped talk goes back under BUNDLE_SELECTED_TALK with RESULTCODE_SELECTED, while the back and
 * no-association buttons finish with no result data.
 */
package com.caldarel.conferences;

import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSMap.ProgramScheduleImpl;
import com.caldarel.access.services.WSMap._Data_program;
import com.caldarel.conferences.data.ProgramScheduleSingleton;
import com.caldarel.conferences.visual.TopSearchView;
import com.caldarel.statics.access.CommonAuxiliary;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_select_talk)
public class SelectTalkActivity extends EZDrawerActivity {

	private static final String TAG = "SelectTalkActivity";
	/**
	 * Result code used when a talk was picked; TalkPictureDetailsActivity ignores the code and
	 * only checks the data intent for the BUNDLE_SELECTED_TALK extra.
	 */
	public static int RESULTCODE_SELECTED = 1912;
	public static String BUNDLE_SELECTED_TALK = "BUNDLE_SELECTED_TALK";
	/**
	 * Extra holding a file path of an image to show as a thumbnail; when it is absent the picture
	 * view is hidden.
	 */
	public static String BUNDLE_IMAGE = "BUNDLE_IMAGE";
	@ViewById TopSearchView topSearchView;
	@ViewById TextView title;
	@ViewById ImageView picture;
	@ViewById ListView listview;
	private _Adapter adapter;
	private SelectTalkActivity this_ = this;
	/**
	 * Row of the first talk happening now in the flattened list, or -1 when none was found; each
	 * initIntent resets it.
	 */
	private int firstHappeningTalkIndex = -1;
	/**
	 * Set by onNewIntent so that getIntent returns the latest intent instead of the one that
	 * started the activity.
	 */
	private Intent intent = null;
	private static final DateFormat format = new SimpleDateFormat("dd MMM, HH:mm");

	@AfterViews
	void init(){
		topSearchView.setListener(new TopSearchView.SearchListener() {

			@Override
			public void onSearchShown() {
				// Zero width with weight 1 lets the search field take all the row space that the
				// hidden title leaves free.
				topSearchView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1));
				CommonAuxiliary.gone(title);
			}

			@Override
			public void onSearchHidden() {
				topSearchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				CommonAuxiliary.visible(title);
				// A null constraint makes performFiltering return allTalks, so closing the search
				// restores the full list.
				adapter.getFilter().filter(null);
			}

			@Override
			public void onFilterChanged(String lastFilter, String newFilter) {
				adapter.getFilter().filter(newFilter);
			}
		});
		
		initIntent();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.intent = intent;
		initIntent();
	}
	
	@Override
	public Intent getIntent() {
		// Lets initIntent read extras from an intent delivered through onNewIntent, as happens
		// when a caller reorders this activity to the front.
		return CommonAuxiliary.$(intent) ? intent : super.getIntent();
	}
	
	private void initIntent(){
		firstHappeningTalkIndex = -1;
		// A new adapter sends a new schedule request and starts with empty lists, so old rows are
		// dropped until the response arrives.
		adapter = new _Adapter();
		listview.setAdapter(adapter);
		
		String imagePath = getIntent().getStringExtra(BUNDLE_IMAGE);
		if (CommonAuxiliary.$(imagePath)) {
			// Scales the image down to fit a 100 by 100 box, keeping its aspect ratio.
			Picasso.with(this_).load(new File(imagePath)).resize(100, 100).centerInside().into(picture);
		}
		CommonAuxiliary.visible(picture, CommonAuxiliary.$(imagePath));
	}
	
	@ItemClick
	void listviewItemClicked(_Data_program talkClicked){
		Intent data = new Intent();
		data.putExtra(BUNDLE_SELECTED_TALK, talkClicked);
		setResult(RESULTCODE_SELECTED, data);
		finish();
	}
	
    @Click
	void backButton(){
		finish();
	}
	
	@Click
	void no_associtation_button(){
		finish();
	}
		
	private class _Adapter extends BaseAdapter implements Filterable {

		/**
		 * Rows are served from listNow first, then listNearPrev, then listNearNext; in this class
		 * the two near lists stay empty, so the rows are those of listNow.
		 */
		private List<_Data_program> 	listNearPrev, listNow, listNearNext;
        private List<_Data_program> allTalks = new ArrayList<_Data_program>();
		
		public _Adapter() {
			this.listNearPrev = new ArrayList<_Data_program>();
			this.listNow = new ArrayList<_Data_program>();
			this.listNearNext = new ArrayList<_Data_program>();

			ProgramScheduleSingleton.getInstance(this_, getMap().id, new RestJsonCall.SimpleCommunicationListener(){

                @Override
                public void onSuccess(Object response) {
                    super.onSuccess(response);
                    final Map<String, List<_Data_program>> program = (Map<String, List<_Data_program>>) response;
                    // The adapter lists and the ListView are changed on the UI thread, whichever
                    // thread delivers the response.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listNow = new ArrayList<_Data_program>();
                            int postition=0;
                            // Talks from every map entry are appended in the map's iteration
                            // order, and firstHappeningTalkIndex keeps only the first current one.
                            for (List<_Data_program> value : program.values()){
                                for (_Data_program pro : value){
                                    listNow.add(pro);
                                    postition=listNow.size()-1;
                                    if (firstHappeningTalkIndex==-1 && pro.isNow())
                                        firstHappeningTalkIndex = postition;
                                }
                            }
                            // allTalks is the unfiltered source the filter reads; listNow is what
                            // is shown. It is filled before the filter can see it.
                            allTalks = new ArrayList<_Data_program>(listNow);

                            notifyDataSetChanged();
                            // Posting defers the scroll until the list has handled
                            // notifyDataSetChanged.
                            listview.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.v(TAG,"firstHappeningTalkIndex="+firstHappeningTalkIndex);
                                    // Selects one row before the current talk so the previous talk
                                    // stays in view: index 5 selects row 4, and index 0 stays at
                                    // row 0.
                                    if (firstHappeningTalkIndex>=0)
                                        listview.setSelection(Math.max(firstHappeningTalkIndex - 1, 0));
                                }
                            });
                        }
                    });
                }

            });
		}

		
		@Override
		public int getCount() {
			return listNow.size() + listNearPrev.size() + listNearNext.size();
		}

		@Override
		public _Data_program getItem(int position) {
			_Data_program data = null;
			// Example: with listNow of 3 and listNearPrev of 2, position 4 becomes 1 and returns
			// listNearPrev's second item; positions past all three lists give null.
			if (position < listNow.size()) {
				data = listNow.get(position);
			} else {
				position -= listNow.size();
				if (position < listNearPrev.size()) {
					data = listNearPrev.get(position);
				} else {
					position -= listNearPrev.size();
					if (position < listNearNext.size()) {
						data = listNearNext.get(position);
					}
				}
			}
			return data;
		}

		@Override
		public long getItemId(int position) {
			// Uses the talk's own id, so getItem must return a talk for every position below
			// getCount.
			return getItem(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final _Data_program item = getItem(position);
			// A new row view is inflated on every call; convertView is not reused.
			View v = View.inflate(this_, R.layout.list_item_program, null);
			TextView title = (TextView) v.findViewById(R.id.title);
			View nowIndicator = v.findViewById(R.id.nowIndicator);
			TextView timeSpace = (TextView) v.findViewById(R.id.timeSpace);
			timeSpace.setAlpha(.5f);
			
			int bgcolorResId;
			// Even rows are white and odd rows white_grayed.
			if (position%2 == 0) {
				bgcolorResId = R.color.white;
			} else {
				bgcolorResId = R.color.white_grayed;
			}
			
			title.setText(item.title);
			try {
				String time = "";
				// time stays empty when there is no start, so a talk with only a location "Hall"
				// shows " at Hall".
				if(CommonAuxiliary.$(item.startEvent)) {
					time = format.format(item.startEvent);
				}
				// Gives "day month, HH:mm at location" when the location is non-empty, otherwise
				// just the time.
				if (CommonAuxiliary.$(item.eventLocation) && item.eventLocation.length()>0) {
					timeSpace.setText(time + " at " + item.eventLocation);
				} else {
					timeSpace.setText(time);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (CommonAuxiliary.$(item.getSpeakerName())) {
				// The br tag puts the speaker name on a second line of the same TextView.
				timeSpace.append(Html.fromHtml("<br />" + item.getSpeakerName()));
			}
			
			v.setBackgroundColor(parent.getContext().getResources().getColor(bgcolorResId));
			
			CommonAuxiliary.visible(nowIndicator, item.isNow());
			return v;
		}
		
		private Filter filter;
		@Override
		public Filter getFilter() {
			// One filter is created lazily and reused for every query.
			if (filter == null) {
				filter = new _Filter();
			}
			return filter;
		}
		
		class _Filter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				final FilterResults results = new FilterResults();
				if (constraint == null || constraint.length() == 0) {
					// Returns the allTalks list itself, not a copy.
					results.values = allTalks;
					results.count = allTalks.size();
				} else {
					List<ProgramScheduleImpl> talksResult = new ArrayList<ProgramScheduleImpl>();
					for (ProgramScheduleImpl tmp:allTalks){
						// allTalks is walked as ProgramScheduleImpl, and only _Data_program
						// entries can match.
						if (tmp instanceof  _Data_program) {
							_Data_program talk = (_Data_program) tmp;
							Log.v(TAG, "performFiltering: " + constraint + " on " + talk.title + "("+talk.getSpeakerName()+")");
							if (talk.title.toLowerCase().contains(constraint.toString().toLowerCase()) ||
									talk.getSpeakerName().toLowerCase().contains(constraint.toString().toLowerCase())){
								talksResult.add(talk);
							}
						}
					}
					results.values = talksResult;
					results.count = talksResult.size();
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				Log.v(TAG, "publishResults");
				// Runs on the UI thread; replacing listNow changes what getCount and getItem
				// serve.
				listNow = (List<_Data_program>) results.values;
				notifyDataSetChanged();
			}
		}
		
	}
	
}
