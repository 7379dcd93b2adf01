/*
 * Shows the current map's polls in a two-page ViewPager, open and closed, with each page a
 * pull-to-refresh list backed by its own _InnerAdapter. init checks the login, wires the top
 * search box to filter both lists, installs the pager adapter and clears poll notifications.
 * loadFaster fetches every poll together with the user's answers, splits them by start and end
 * date, and hands each group to its list. A row's button either opens the answer screen for a
 * result or opens the results screen. lastClickedPollID, shared by the rows and onActivityResult,
 * remembers which poll was sent to be answered.
 */
package com.caldarel.conferences;

import static com.caldarel.statics.access.CommonAuxiliary.$;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSNotification;
import com.caldarel.access.services.WSNotification.NOTIFICATION_TYPE;
import com.caldarel.access.services.WSPolls;
import com.caldarel.access.services.WSPolls._Data_faster_poll;
import com.caldarel.conferences.store.StoreMainActivity.ObservedAdapter;
import com.caldarel.conferences.store.StoreMainActivity.OnDataChangedListener;
import com.caldarel.conferences.visual.EZLoadingView;
import com.caldarel.conferences.visual.PullToRefreshListView;
import com.caldarel.conferences.visual.TopSearchView;
import com.caldarel.conferences.visual.TopSearchView.SearchListener;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_polls)
public class PollsActivity extends EZDrawerActivity {

	@ViewById
	ImageView headerbg;

	@ViewById
	TitlePageIndicator pagerIndicator;

	@ViewById
	TextView title;

	@ViewById
	ViewPager viewpager;

	@ViewById
	TopSearchView topSearchView;

	@ViewById
	View emptyList;

	/**
	 * Gives the inner and anonymous classes the activity as a Context.
	 */
	private PollsActivity this_ = this;
	private _Adapter adapter;
	private static final String TAG = "PollsActivity";

	@AfterViews
	public void init() {

		// requireLogin runs first, and everything else is skipped when the inherited
		// $CancelLifeCycle$ flag is set.
		requireLogin(getString(R.string.session_expired));

		if ($CancelLifeCycle$)
			return;

		topSearchView.setListener(new SearchListener() {
			@Override
			public void onSearchShown() {
				// While the search box is open it takes the row's spare width (weight 1) and the
				// title is hidden; hiding the search restores both.
				topSearchView.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
				CommonAuxiliary.gone(title);
			}

			@Override
			public void onSearchHidden() {
				CommonAuxiliary.visible(title);
				topSearchView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				// The list adapters only exist once the pager has built their pages, so any
				// exception here, including a null adapter, is swallowed.
				try {
					// A null constraint makes performFiltering return the full list, which clears
					// the search.
					adapter.adapterOpenPolls.getFilter().filter(null);
				} catch (Exception e) {
				}
				try {
					adapter.adapterClosedPolls.getFilter().filter(null);
				} catch (Exception e) {
				}
			}

			@Override
			public void onFilterChanged(String oldFilter, String newFilter) {
				Log.v(TAG, "onFilterChanged to " + newFilter);
				try {
					// Both tabs get the same text, and each filter publishes to its own list.
					adapter.adapterOpenPolls.getFilter().filter(newFilter);
				} catch (Exception e) {
				}
				try {
					adapter.adapterClosedPolls.getFilter().filter(newFilter);
				} catch (Exception e) {
				}
			}
		});

		adapter = new _Adapter();
		viewpager.setAdapter(adapter);
		// The indicator reads its tab titles from _Adapter.getPageTitle.
		pagerIndicator.setViewPager(viewpager);
		pagerIndicator.setCurrentItem(0);
		// we keep them all in the pager
		viewpager.setOffscreenPageLimit(3);

		LoginServiceImpl login = LoginAux.getLoginService(this_);
		// Clears this user's polls notifications for the current map.
		WSNotification.resetByType(login.getUserId(), login.getToken(), getMap().id, NOTIFICATION_TYPE.polls, null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// this happens when user already has activity open, clicks on another
		// notification - bring again the activity in front and call this
		// function
		super.onNewIntent(intent);
		// An activity reopened from another notification gets the same login check as init.
		requireLogin(getString(R.string.session_expired));
		if ($CancelLifeCycle$)
			return;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if ($CancelLifeCycle$)
			return;

	}

	@Override
	protected void onPause() {
		super.onPause();

		if ($CancelLifeCycle$)
			return;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if ($CancelLifeCycle$)
			return;
	}

	private static final int REQUESTCODE_ANSWER_POLL = 5233;
	/**
	 * Id of the poll whose answer screen was last opened, or -1. getView shows that row as
	 * answered, and a second click on it goes to the results; it resets when the answer screen
	 * returns without answering.
	 */
	private int lastClickedPollID = -1;

	/**
	 * The poll travels as the "BUNDLE_POLL" extra, so it must be Serializable or Parcelable for
	 * putExtra. The zero transitions turn off the switch animation.
	 */
	public static void showPollResult(Activity from, _Data_faster_poll poll) {
		Intent intent = new Intent(from, PollsResultActivity.class);
		intent.putExtra("BUNDLE_POLL", poll);
		from.startActivity(intent);
		from.overridePendingTransition(0, 0);
	}

	@Click
	void backButtonClicked() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// when we return from AnswerPoll, refresh polls
		if (requestCode == REQUESTCODE_ANSWER_POLL && resultCode == AnswerPollActivity.RESULTCODE_POLL_ANSWERED) {
			// After an answer, the open list shows its refresh indicator and both tabs reload from
			// the server.
			adapter.adapterOpenPolls.plv.startRefresh();
			adapter.refresh();
		} else {
			lastClickedPollID = -1;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open search first and leaves the activity only when search is closed.
		if (topSearchView.isOpen())
			topSearchView.hideSearch();
		else
			super.onBackPressed();
	}

	/**
	 * Adapter for one tab. allQuestions keeps the latest full data and questions keeps the
	 * filtered subset shown. getView inflates a new row on every call without reusing convertView,
	 * which the ViewHolder lint suppression covers.
	 */
	@SuppressLint("ViewHolder")
	private class _InnerAdapter extends BaseAdapter implements ObservedAdapter, Filterable {

		private PullToRefreshListView plv;

		class _Filter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Filter runs this off the UI thread; a poll matches when its question contains
				// the text, ignoring case, so "lunch" matches "Where is Lunch?".
				FilterResults results = new FilterResults();

				if (constraint == null || constraint.length() == 0) {
					// With no constraint, the result is allQuestions itself and not a copy.
					results.values = allQuestions;
					results.count = allQuestions.size();

				} else {
					List<_Data_faster_poll> pollsResult = new ArrayList<WSPolls._Data_faster_poll>();
					for (_Data_faster_poll poll : allQuestions) {
						Log.v(TAG, "performFiltering: " + constraint + " on " + poll.question);
						if (poll.question.toLowerCase().contains(constraint.toString().toLowerCase()))
							pollsResult.add(poll);
					}
					results.values = pollsResult;
					results.count = pollsResult.size();
				}

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				Log.v(TAG, "publishResults");

				// publishResults runs on the UI thread, where the visible list is swapped.
				questions = (List) results.values; // has the filtered values
				notifyDataSetChanged(); // notifies the data with new filtered
										// values

			}

		}

		public _InnerAdapter(PullToRefreshListView plv) {
			this.plv = plv;
		}

		private Filter filter;
		private List<_Data_faster_poll> questions = new ArrayList<WSPolls._Data_faster_poll>();
		private List<_Data_faster_poll> allQuestions = new ArrayList<WSPolls._Data_faster_poll>();
		private List<OnDataChangedListener> callbacks = new ArrayList<OnDataChangedListener>();

		public void updateData(List<_Data_faster_poll> polls) {
			// Both lists are fresh copies, so new data appears unfiltered even if search text is
			// still entered, and the list's refresh indicator is stopped.
			this.allQuestions = new ArrayList<_Data_faster_poll>(polls);
			this.questions = new ArrayList<_Data_faster_poll>(polls);
			notifyDataSetChanged();
			plv.finishRefresh();
		}

		public void setRefreshing() {
			// Posted through the list view with a 100 ms delay rather than started at once.
			plv.postDelayed(new Runnable() {
				@Override
				public void run() {
					plv.startRefresh();
				}
			}, 100);
		}

		@Override
		public int getCount() {
			return questions.size();
		}

		@Override
		public _Data_faster_poll getItem(int position) {
			return questions.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the poll id.
			return getItem(position).id;
		}

		@Override
		public View getView(int lvposition, View convertView, ViewGroup parent) {

			final _Data_faster_poll item = getItem(lvposition);
			final int userID = LoginAux.getLoginService(this_).getUserId();

			final ViewFlipper flipper = (ViewFlipper) View.inflate(this_, R.layout.poll_item, null);
			TextView question = (TextView) flipper.findViewById(R.id.question);
			TextView question2 = (TextView) flipper.findViewById(R.id.question2);
			TextView closeTime = (TextView) flipper.findViewById(R.id.closeTime);
			Button button_submit = (Button) flipper.findViewById(R.id.submit);
			final Button button_view = (Button) flipper.findViewById(R.id.button);
			flipper.findViewById(R.id.loading);
			final View bar_a = flipper.findViewById(R.id.bar_a);
			final View bar_b = flipper.findViewById(R.id.bar_b);
			final TextView myAnswer = (TextView) flipper.findViewById(R.id.myAnswer);

			question.setText(item.question);
			question2.setText(item.question);

			// getting close time
			if (item.endDate.before(new Date())) {
				// expired
				closeTime.setText(R.string.closed);
				button_view.setEnabled(true);
				button_view.setText(R.string.view);
			} else if (item.startDate.before(new Date())) {
				closeTime.setText(R.string.open);
				button_view.setEnabled(true);
			} else {
				closeTime.setText(R.string.not_open_yet_);
				// not open yet
				button_view.setEnabled(false);
				button_view.setBackgroundColor(this_.getResources().getColor(R.color.gray));
				button_view.setVisibility(View.GONE);
			}

			button_view.setVisibility(View.VISIBLE);
			int answeredID = -1;
			String answer = null;
			// Looks for the current user's answer; if several match, the last one wins.
			for (WSPolls._Data_faster_answers answers : item.answers) {
				if (answers.userID == userID) {
					answeredID = answers.answerdID;
					answer = answers.answer;
				}
			}

			// The row counts as answered when the user has an answer id above 0 or was just sent
			// to answer this poll.
			if (answeredID > 0 || lastClickedPollID == item.id) {
				button_view.setEnabled(true);
				button_view.setText(R.string.view);
				if ($(answer))
					myAnswer.setText("your answer: " + answer);
				else
					myAnswer.setText("answered");
			} else {
				button_view.setEnabled(true);
				myAnswer.setVisibility(View.GONE);
			}

			// The milliseconds are divided by 1000 in long arithmetic and then multiplied by 60,
			// and only the ratio matters. For example, start 70000, now 100000 and end 110000 give
			// elapsed 1800 and remaining 600.
			final float elapsed = new Date().getTime() / 1000 * 60 - item.startDate.getTime() / 1000 * 60;
			final float remaining = item.endDate.getTime() / 1000 * 60 - new Date().getTime() / 1000 * 60;

			ValueAnimator animator = ValueAnimator.ofFloat(0, elapsed);
			animator.setDuration(500);
			// Rows start 250 ms apart, so they fill one after another.
			animator.setStartDelay(lvposition * 250);
			animator.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					float a = (Float) valueAnimator.getAnimatedValue();
					// The two weights always sum to elapsed + remaining. With 1800 and 600, bar_b
					// ends at 1800 and bar_a at 600, so bar_b fills three quarters.
					bar_a.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, elapsed + remaining - a));
					bar_b.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, a));
				}
			});
			animator.start();

			// Animation in
			flipper.setInAnimation(AnimationUtils.loadAnimation(this_, R.anim.push_left_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this_, R.anim.push_right_out));

			// A final copy so the anonymous listener can capture the value.
			final int finalAnsweredID = answeredID;
			button_view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.v(TAG, "onClick called");
					// Opens the answer screen only for a poll that has not ended, has not been
					// answered and was not just clicked; every other case shows the results.
					if (!item.endDate.before(new Date()) && finalAnsweredID <= 0 && PollsActivity.this.lastClickedPollID != item.id) {
						PollsActivity.this.lastClickedPollID = item.id;
						Intent intent = new Intent(this_, AnswerPollActivity.class);
						intent.putExtra("BUNDLE_POLL", item);
						startActivityForResult(intent, REQUESTCODE_ANSWER_POLL);
						overridePendingTransition(0, 0);
					} else {
						showPollResult(this_, item);
					}
				}
			});
			return flipper;
		}

		@Override
		public void addOnDataChangedLister(OnDataChangedListener listener) {
			if ($(listener))
				callbacks.add(listener);
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			for (OnDataChangedListener listener : callbacks)
				listener.onDataChanged(getCount());
		}

		@Override
		public Filter getFilter() {
			// One filter per adapter, created on first use.
			if (filter == null)
				filter = new _Filter();
			return filter;
		}

	}

	/**
	 * Each page type carries the string resource for its tab title.
	 */
	private enum POLLS_TYPE {
		OPEN(R.string.tab_title_poll_open), CLOSED(R.string.tab_title_poll_closed);

		private int textResId;

		private POLLS_TYPE(int textResId) {
			this.textResId = textResId;
		}

		public String getText(Context context) {
			return context.getString(textResId);
		}
	}

	/**
	 * Pager with one list page per POLLS_TYPE. adapterOpenPolls and adapterClosedPolls are only
	 * set once instantiateItem has built their pages.
	 */
	private class _Adapter extends PagerAdapter {

		private List<POLLS_TYPE> titles = new ArrayList<POLLS_TYPE>();
		private _InnerAdapter adapterClosedPolls;
		private _InnerAdapter adapterOpenPolls;

		public _Adapter() {
			// The order here fixes the page positions: 0 is open and 1 is closed.
			titles.clear();
			titles.add(POLLS_TYPE.OPEN);
			titles.add(POLLS_TYPE.CLOSED);
		}

		public void refresh() {
			loadFaster();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public int getCount() {
			return titles.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the page view that instantiateItem adds and returns.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			final POLLS_TYPE type = titles.get(position);

			Log.v(TAG, "creating list for " + type);

			final PullToRefreshListView plv = new PullToRefreshListView(this_);
			ListView listView = plv.getListView();
			listView.setBackgroundColor(this_.getResources().getColor(R.color.white));
			plv.setLayoutParams(new android.view.ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
			// Pulling either list reloads both tabs.
			plv.setPullToRefereshAction(new Runnable() {
				@Override
				public void run() {
					loadFaster();
				}
			});

			// Rows slide up over 150 ms and slow down at the end as the list lays them out.
			Animation slideAnim = AnimationUtils.loadAnimation(this_, R.anim.slide_up);
			slideAnim.setDuration(150);
			slideAnim.setInterpolator(new DecelerateInterpolator());
			LayoutAnimationController controller = new LayoutAnimationController(slideAnim);
			listView.setLayoutAnimation(controller);

			// The EZEmptyLayout wrapping the list is what the pager holds as the page.
			EZEmptyLayout emptyLayout = new EZEmptyLayout(this_, plv, EZLoadingView.STYLE.LIGHT);
			_InnerAdapter thisAdapter = new _InnerAdapter(plv);
			listView.setAdapter(thisAdapter);
			listView.setDividerHeight(0);
			listView.setScrollbarFadingEnabled(false);
			listView.setVerticalScrollBarEnabled(false);

			emptyLayout.setAdapter(thisAdapter);

			// Only the open page starts its refresh indicator when it is built.
			if (type == POLLS_TYPE.CLOSED)
				adapterClosedPolls = thisAdapter;
			else if (type == POLLS_TYPE.OPEN) {
				adapterOpenPolls = thisAdapter;
				adapterOpenPolls.setRefreshing();
			} else {
				Log.e(TAG, "unknown POLLS_TYPE type");
			}

			((ViewPager) container).addView(emptyLayout);

			return emptyLayout;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position).getText(this_);
		}

		@Override
		public void notifyDataSetChanged() {
			// Notifying the pager also notifies both existing list adapters.
			super.notifyDataSetChanged();

			if ($(adapterClosedPolls))
				adapterClosedPolls.notifyDataSetChanged();
			if ($(adapterOpenPolls))
				adapterOpenPolls.notifyDataSetChanged();
		}

		private void loadFaster() {

			LoginServiceImpl login = LoginAux.getLoginService(this_);
			// Shows the loading state, then asks for all polls with the user's answers for this
			// map. The callbacks post their UI work with runOnUiThread.
			topSearchView.showLoading(true);
			WSPolls.getAllWithAnswered(this_, getMap().id, login.getUserId(), login.getToken(),
					new RestJsonCall.SimpleCommunicationListener() {

						@Override
						public void onCommunicationStarted() {
							super.onCommunicationStarted();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									topSearchView.showLoading(true);
								}
							});
						}

						@Override
						public void onFailure() {
							// On failure the loading state ends and both lists stop refreshing,
							// while their current data stays.
							super.onFailure();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									topSearchView.showLoading(false);
									if ($(adapterOpenPolls))
										adapterOpenPolls.plv.finishRefresh();
									if ($(adapterClosedPolls))
										adapterClosedPolls.plv.finishRefresh();
								}
							});
						}

						@Override
						public void onSuccess(Object response) {
							super.onSuccess(response);
							@SuppressWarnings("unchecked")
							HashMap<String, _Data_faster_poll> pollsById = (HashMap<String, _Data_faster_poll>) response;
							updateDataFast(pollsById);
						}

					});

		}

		private void updateDataFast(final HashMap<String, _Data_faster_poll> pollsById) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					topSearchView.showLoading(false);
					// Polls are sorted against the current time with the same rules as getView;
					// polls not started yet go to neither list. HashMap values come in no set
					// order, so list order does not follow the dates.
					List<_Data_faster_poll> questions_open = new ArrayList<WSPolls._Data_faster_poll>();
					List<_Data_faster_poll> questions_closed = new ArrayList<WSPolls._Data_faster_poll>();
					for (_Data_faster_poll poll : pollsById.values()) {
						if (poll.endDate.before(new Date())) {
							Log.v(TAG, "closed");
							questions_closed.add(poll);
						} else if (poll.startDate.before(new Date())) {
							questions_open.add(poll);
							Log.v(TAG, "open");
						} else {
							Log.v(TAG, "not open yet");
						}
					}

					if ($(adapterOpenPolls))
						adapterClosedPolls.updateData(questions_closed);
					if ($(adapterClosedPolls))
						adapterOpenPolls.updateData(questions_open);
				}
			});
		}

	}
}
