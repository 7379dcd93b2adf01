/*
 * Shows pictures from the server in a pull-to-refresh list. init sets up the adapter and three
 * handlers: a pull loads from row 0, reaching the bottom loads from the current row count, and a
 * row click opens the details screen. initIntent reads the talk filter from the newest intent and
 * starts a refresh, so onNewIntent only needs to run it again. load picks the per-talk or
 * whole-map query, and the adapter keeps the rows before from and appends the page it gets.
 * lastClicked is the adapter's own row object, so onActivityResult can change or remove it in
 * place.
 */
package com.caldarel.conferences;

import static com.caldarel.statics.access.CommonAuxiliary.$;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSGuidemarks;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSNotification;
import com.caldarel.access.services.WSNotification.NOTIFICATION_TYPE;
import com.caldarel.conferences.visual.PullToRefreshListView;
import com.caldarel.conferences.visual.TimelineDetailsItem;
import com.caldarel.statics.data_structure.CreatedGuideMark.GUIDEMARK_TYPE;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * The event's picture timeline, or only one talk's pictures when BUNDLE_FILTER_MAPPOINT holds that
 * talk. Pulling reloads it, reaching the bottom loads the next page. A row opens the picture's
 * details, whose result updates the row's counts (liked/commented) or drops it (removed).
 */
@EActivity(R.layout.activity_timeline)
public class TimelineActivity extends EZDrawerActivity {

	private static final String TAG = "TimelineActivity";
	public static final String BUNDLE_FILTER_MAPPOINT = "BUNDLE_FILTER_MAPPOINT";
	/**
	 * Only results that carry this request code are applied in onActivityResult.
	 */
	private static final int REQUESTCODE_DETAILS = 7341;
	/** The details screen's result when the picture was removed. */
	private static final int RESULT_REMOVED = 111;
	private static final int PAGE_SIZE = 30;

	@ViewById
	PullToRefreshListView timelineList;

	private TimelineActivity this_ = this;
	private _Adapter adapter;
	/** The talk whose pictures are shown, or null for the whole event. */
	private WSMap._Data_program filter;
	/**
	 * This is the same object the adapter holds, so editing its counts changes the row on screen.
	 */
	private WSGuidemarks._Data lastClicked;

	@AfterViews
	void init() {
		requireLogin(getString(R.string.session_expired));
		// Returns before the adapter and listeners are set up once requireLogin has cancelled the
		// lifecycle.
		if ($CancelLifeCycle$)
			return;

		adapter = new _Adapter();
		timelineList.getListView().setAdapter(adapter);
		timelineList.setPullToRefereshAction(new Runnable() {
			@Override
			public void run() {
				load(0);
			}
		});
		timelineList.setOnBottomListener(new PullToRefreshListView.OnBottomListener() {
			@Override
			public void onBottomReached() {
				// The next page starts right after the last row; with 30 rows shown, it asks for
				// rows from 30.
				load(adapter.getCount());
			}
		});
		timelineList.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				lastClicked = adapter.getItem(position);
				Intent intent = new Intent(this_, TimelineDetailsActivity_.class);
				intent.putExtra(TimelineDetailsActivity.BUNDLE_ITEM, lastClicked);
				startActivityForResultEZ(intent, REQUESTCODE_DETAILS);
			}
		});
		initIntent();
	}

	private void initIntent() {
		filter = (WSMap._Data_program) getIntent().getSerializableExtra(BUNDLE_FILTER_MAPPOINT);
		timelineList.startRefresh();

		LoginServiceImpl login = LoginAux.getLoginService(this_);
		// Runs on every initIntent, so each opening or reopening resets this map's timeline
		// notifications with the logged-in user's id and token.
		WSNotification.resetByType(login.getUserId(), login.getToken(), getMap().id, NOTIFICATION_TYPE.timeline, null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Opened again (drawer or a talk) while already on the stack: the filter may have changed.
		super.onNewIntent(intent);
		requireLogin(getString(R.string.session_expired));
		if ($CancelLifeCycle$)
			return;
		initIntent();
	}

	/**
	 * Loads PAGE_SIZE pictures starting at from; the rows from there on are replaced by the
	 * result.
	 */
	private void load(final int from) {
		RestJsonCall.SimpleCommunicationListener listener = new RestJsonCall.SimpleCommunicationListener() {
			@Override
			public void onSuccess(final Object response) {
				super.onSuccess(response);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.update(from, (WSGuidemarks._Data[]) response);
						// Success and failure both call finishRefresh, so the refresh indicator
						// stops either way.
						timelineList.finishRefresh();
					}
				});
			}

			@Override
			public void onFailure() {
				super.onFailure();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						timelineList.finishRefresh();
					}
				});
			}

			@Override
			public void onUnableToConnect() {
				// A failed connection is handled like a failed request.
				onFailure();
			}
		};
		String type = GUIDEMARK_TYPE.PICTURE.toString();
		// A talk filter queries by its mapPointID; without one, the whole map's pictures are
		// queried.
		if ($(filter))
			WSGuidemarks.getGuideMarksMapPointType_useCacheMaybe(this_, filter.mapPointID, type, from, PAGE_SIZE, listener);
		else
			WSGuidemarks.getGuideMarksMapType(this_, getMap().id, type, from, PAGE_SIZE, listener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUESTCODE_DETAILS && $(lastClicked)) {
			if (resultCode == RESULT_OK && $(data)) {
				// The details screen returns only the new likes and comments, so they are added; 5
				// likes plus 2 new gives 7, and a missing extra adds 0.
				lastClicked.numLikes += data.getIntExtra(TimelineItemComments.BUNDLE_NUMBER_NEW_LIKES, 0);
				lastClicked.numComments += data.getIntExtra(TimelineItemComments.BUNDLE_NUMBER_NEW_COMMENTS, 0);
				adapter.notifyDataSetChanged();
			} else if (resultCode == RESULT_REMOVED) {
				// Removes the clicked row object itself, then redraws the list.
				adapter.list.remove(lastClicked);
				adapter.notifyDataSetChanged();
			}
		}
	}

	private class _Adapter extends BaseAdapter {
		private List<WSGuidemarks._Data> list = new ArrayList<WSGuidemarks._Data>();

		void update(int from, WSGuidemarks._Data[] res) {
			// Keeps rows 0 to from-1 and then appends the page. With 60 rows and from=30, rows 30
			// to 59 are replaced; from=0 replaces everything. Math.min stops subList from going
			// past the end, and the copy is needed because subList is a view of the old list.
			list = new ArrayList<WSGuidemarks._Data>(list.subList(0, Math.min(from, list.size())));
			list.addAll(Arrays.asList(res));
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public WSGuidemarks._Data getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The guidemark's own id is used as the row id.
			return getItem(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when it is already a TimelineDetailsItem, and otherwise
			// makes a new one.
			TimelineDetailsItem row = convertView instanceof TimelineDetailsItem ? (TimelineDetailsItem) convertView
					: new TimelineDetailsItem(this_);
			row.setData(getItem(position));
			return row;
		}
	}
}
