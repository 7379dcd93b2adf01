/*
 * Shows a conference's program, or the user's own schedule, as swipeable day tabs, each a
 * pull-to-refresh list of talks, schedule holes and meetings. _Adapter keeps the per-day titles,
 * dates and rows that back the pages. It fills them from talks passed in the intent, or from
 * ProgramScheduleSingleton, whose answers reach wsListener and then newUpdate, which rebuilds
 * every tab in date order. Each built page gets a _DayAdapter that draws its rows and filters them
 * by the search text. A talk saved or deleted on its details page returns through
 * onActivityResult, which changes the lists at once and sends the request through
 * _AddOrUpdateTalk, whose running count drives the saving label.
 */
package com.caldarel.conferences;

import static com.caldarel.statics.access.CommonAuxiliary.$;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSMap.ProgramScheduleImpl;
import com.caldarel.access.services.WSMap.ScheduleHole;
import com.caldarel.access.services.WSMap._Data_program;
import com.caldarel.access.services.WSMeetings;
import com.caldarel.access.services.WSNotification;
import com.caldarel.conferences.data.ProgramScheduleSingleton;
import com.caldarel.conferences.modules_extensions.WSEvent;
import com.caldarel.conferences.store.StoreMainActivity;
import com.caldarel.conferences.visual.EZLoadingView;
import com.caldarel.conferences.visual.HexagonalImageView;
import com.caldarel.conferences.visual.PullToRefreshListView;
import com.caldarel.conferences.visual.TopSearchView;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.access.InternetAccessManager;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.quadaren.emptylayout.EmptyLayout;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_program)
public class ProgramActivity extends EZDrawerActivity implements
		DatePickerDialog.OnDateSetListener {
	private static final String TAG = "ProgramActivity";

	/**
	 * Intent extra holding an ACTIVITY_TYPE; when it is absent, init falls back to PROGRAM.
	 */
	public static final String BUNDLE_TYPE = "BUNDLE_TYPE";

	/**
	 * The filter text and the pre-selected talk list travel together: when the list is non-empty,
	 * the adapter shows those talks instead of loading from the singleton, and the text fills the
	 * filter banner.
	 */
	private static final String BUNDLE_FILTER_TEXT = "FILTER_TEXT";
	private static final String BUNDLE_LIST_RESULTS = "HOLE_RESULTS";

	// ********************************************************** //
	// UI WIDGETS
	@ViewById
	TitlePageIndicator pagerIndicator;
	@ViewById
	ViewPager viewpager;

	@ViewById
	TextView title;
	@ViewById
	View addProgramEntryV;
	@ViewById
	View failureWS;
	@ViewById
	View emptyProgram;
	@ViewById
	View addDayButton;
	@ViewById
	View root;
	@ViewById
	View keynotesButton;
	@ViewById
	View toFillOnlyButton;
	@ViewById
	TopSearchView topSearchView;
	@ViewById
	EZLoadingView loadingx;
	@ViewById
	View filterTextContainer;
	@ViewById
	TextView filterText;
	@ViewById
	ImageView bgcover;
	@ViewById
	TextView savingTV;
	@ViewById
	View adminContainer;

	// SUPPORT ATTRIBUTES
	private ProgramActivity this_ = this;
	/**
	 * Any type other than PROGRAM passes true for both flags of getProgram in newUpdate;
	 * ProgramTabsUpdate builds holes only for SCHEDULE.
	 */
	ACTIVITY_TYPE activityType = ACTIVITY_TYPE.PROGRAM;
	private View animatedFace;

	private boolean needsUpdateCache = false;

	public static enum ACTIVITY_TYPE {
		PROGRAM, SCHEDULE, EDIT_PROGRAM
	};

	// DATA ATTRIBUTES
	private WSMap._Data item;
	/**
	 * Talks handed in by the intent; while this is non-empty, refresh does nothing and pages never
	 * load from the network.
	 */
	private List<WSMap._Data_program> talksToShow;
	private String filterDescription;
	/**
	 * When true, each page gets a header row that opens an empty talk page, so every list position
	 * after it shifts by one.
	 */
	private boolean showAdminArea = false;

	// ********************************************************** //
	// DATA CONSTANTS
	private static final int REQUESTCODE_CREATE_EDIT_NEW = 2329;
	private static final int REQUESTCODE_EDIT_SCHEDULE = 2330;
	/**
	 * Shared HH:mm formatter for every row's times; only UI-thread code in this class uses it.
	 */
	private final static DateFormat format = new SimpleDateFormat("HH:mm");

	// ********************************************************** //
	// ADAPTER WRAPPER & SINGLETON

	private _Adapter adapter;
	/**
	 * Static, so one value is shared by every instance of this activity; the _Adapter constructor
	 * and newUpdate replace it.
	 */
	private static ProgramScheduleSingleton programSingleton;

	// ********************************************************** //
	// INITIALIZATION
	@AfterViews
	protected void init() {
		Log.v(TAG, "----init----");

		Intent thisIntent = getIntent();
		item = (WSMap._Data) thisIntent.getSerializableExtra("BUNDLE_ITEM_DETAILS");
		activityType = (ACTIVITY_TYPE) thisIntent.getSerializableExtra(BUNDLE_TYPE);
		if (activityType == null)
			activityType = ACTIVITY_TYPE.PROGRAM;

		 talksToShow = (List<WSMap._Data_program>) thisIntent.getSerializableExtra(BUNDLE_LIST_RESULTS);
		 filterDescription = thisIntent.getStringExtra(BUNDLE_FILTER_TEXT);
		CommonAuxiliary.check$("item to show passed on BUNDLE", item);

		// Times print in UTC rather than the device zone; because the formatter is static, this
		// setting holds for every instance.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));

		adapter = new _Adapter();
		viewpager.setAdapter(adapter);
		pagerIndicator.setViewPager(viewpager);

 		Picasso.with(this_).load(item.image).into(bgcover);

		if (activityType == ACTIVITY_TYPE.PROGRAM
				|| activityType == ACTIVITY_TYPE.EDIT_PROGRAM) {
			title.setText(R.string.program);
			LoginServiceImpl login = LoginAux.getLoginService(this_);
			// Only for the program views and a logged-in user, the program-type notifications of
			// this map are reset through WSNotification.
			if($(login)&&login.isSomeoneLogged())
 		   	WSNotification.resetByType(login.getUserId(),
 					                        login.getToken(),
 					                        getMap().id,
 					                        WSNotification.NOTIFICATION_TYPE.program,
 					                        null);
		} else if (activityType == ACTIVITY_TYPE.SCHEDULE) {
			title.setText(R.string.title_my_schedule);
		}

		loadingx.setProgressVisible(false);
		loadingx.setStyle(EZLoadingView.STYLE.BLUE);
		loadingx.setVisibility(View.GONE);

		// Opening the search gives it the remaining width (width 0, weight 1) and hides the title.
		// Closing it restores wrap-content (-2 is WRAP_CONTENT) and passes null to the filter,
		// which _Filter treats as showing all rows.
		topSearchView.setListener(new TopSearchView.SearchListener() {
			@Override
			public void onSearchShown() {
				topSearchView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
				CommonAuxiliary.gone(title);
			}

			@Override
			public void onSearchHidden() {
				topSearchView.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
				CommonAuxiliary.visible(title);
				adapter.filter(null);
			}

			@Override
			public void onFilterChanged(String oldFilter, String newFilter) {
				adapter.filter(newFilter);
			}
		});

		adapter.refresh();

		LoginServiceImpl user = LoginAux.getLoginService(this_);
		if ($(user)) {
			// Fetches the user's conference maps; if this map's id is among them the admin area is
			// shown, otherwise hidden. The response is cast to _Data[], so this call must answer
			// with that type.
			WSMap.getMapsForUser_w_cache(this_, user,
					WSMap.CATEGORY.CONFERENCE,
					true, new RestJsonCall.SimpleCommunicationListener() {
						@Override
						public void onSuccess(final Object response) {
							super.onSuccess(response);
							runOnUiThread(new Runnable() {
								public void run() {
									WSMap._Data[] res = (WSMap._Data[]) response;
									boolean isMyMap = false;
									for (WSMap._Data d : res)
										if (d.id == item.id) {
											isMyMap = true;
											showAdminArea(true);
											break;
										}
									if (!isMyMap)
										showAdminArea(false);
								}
							});
						}
					});
		}

	}

	/**
	 * _Adapter.notifyDataSetChanged removes every page, and since getItemPosition returns
	 * POSITION_NONE the pager rebuilds them, letting instantiateItem add or leave out the header.
	 */
	private void showAdminArea(boolean b) {
		showAdminArea = b;
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Created when the class is initialised and posts to that thread's looper; here it only delays
	 * hiding the saving label.
	 */
	private static Handler handler = new Handler();
	/**
	 * Requests in flight, raised when a request starts and lowered on success or failure, always
	 * on the UI thread; the saving label shows while it is above zero.
	 */
	private Integer numTalksUpdating = 0;
	/**
	 * Marker id given to a new talk while its add request is pending. Editing a talk that still
	 * has it goes through the update path below, which leaves the send to the pending add.
	 */
	private static final int ID_SAVING_SERVER = -3333;
	/**
	 * The adds the server has not answered yet. A talk edited or deleted meanwhile is sent or
	 * deleted when its add answers, with the ids the answer gives.
	 */
	private final List<_AddOrUpdateTalk> adding = new ArrayList<_AddOrUpdateTalk>();

	/**
	 * Scales the remove button in (starred: 0 to 1) or out (1 to 0) with an overshoot, and
	 * vibrates for 50 ms. Both buttons become visible when the animation starts; at the end the
	 * remove button stays only when starred.
	 */
	private void _showStarredAux(boolean starred, final View joinButton, final View removeButton) {
		float from = starred ? 0 : 1, to = starred ? 1 : 0;
		ObjectAnimator anim1 = ObjectAnimator.ofFloat(removeButton, "scaleX", from, to);
		anim1.setInterpolator(new AnticipateOvershootInterpolator());
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(removeButton, "scaleY", from, to);
		anim2.setInterpolator(new AnticipateOvershootInterpolator());
		AnimatorSet set = new AnimatorSet();
		set.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				removeButton.setVisibility(View.VISIBLE);
				joinButton.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				if (starred) {
					removeButton.setVisibility(View.VISIBLE);
				} else {
					removeButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationCancel(Animator animator) {}
			@Override
			public void onAnimationRepeat(Animator animator) {}
		});
		set.playTogether(anim1, anim2);
		set.start();
		((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(50);

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (needsUpdateCache)
			needsUpdateCache = false;
	}

	// ********************************************************** //
	// UI ACTIONS

	@Click
	void backButton() {
		finish();
	}

	@Click
	void addProgramEntryV() {
		startActivity(new Intent(this_, CreateProgramEntry_.class));
	}

	@Override
	public void onBackPressed() {
		if (topSearchView.isOpen()) {
			topSearchView.hideSearch();
		} else
			super.onBackPressed();
	}

	/**
	 * Closing the filter banner leaves the activity, since the filtered list itself came from the
	 * intent.
	 */
	@Click
	void closeFilter() {
		finish();
	}

	/**
	 * Opens a date picker set to today; onDateSet then adds the chosen day as a tab.
	 */
	@Click
	void addDayButton() {
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog datePicker = new DatePickerDialog(this_, this, year,
				month, day);
		datePicker.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult request=" + requestCode + " result=" + resultCode);
		// RESULTCODE_SAVE carries a saved talk and RESULTCODE_DELETED a deleted one. The list
		// changes at once, before the server answers; _AddOrUpdateTalk reports the outcome.
		if (requestCode == REQUESTCODE_CREATE_EDIT_NEW && resultCode == TalkDetailsActivity.RESULTCODE_SAVE) {
			_Data_program talk = (_Data_program) data.getSerializableExtra("BUNDLE_TALK");
			_Data_program talkOld = (_Data_program) data.getSerializableExtra("BUNDLE_TALK_OLD");
			Log.v(TAG, "editted talk: " + talk);
			if ($(talk)) {
				// Example: a new talk saved twice quickly. The first save gives it the marker and
				// queues an add. The second save finds that add through pendingAdd and only swaps
				// its talk, so one request goes out and its answer sends the update.
				if (talk.id > 0 || talk.id == ID_SAVING_SERVER) {
					_AddOrUpdateTalk pendingAdd = pendingAdd(talkOld);
					if ($(pendingAdd)) {
						// its add's answer gives this version the ids and sends it
						pendingAdd.talk = talk;
						pendingAdd.edited = true;
					} else {
						sendUpdate(talk);
					}
					adapter.replace(talkOld, talk);
				} else {
					// Any other id (zero or below) is a brand-new talk. Both ids get the marker,
					// so a later edit of it is matched to this pending add.
					talk.id = ID_SAVING_SERVER;
					talk.mapPointID = ID_SAVING_SERVER;
					_AddOrUpdateTalk add = new _AddOrUpdateTalk(talk);
					adding.add(add);
					WSEvent.addEventAndMapPoint(this_,
							LoginAux.getLoginService(this_), getMap().id,
							talk.title, talk.description, talk.startEvent, talk.labelEvent,
							talk.getSpeakers(), talk.endEvent,
							talk.presentationURL, talk.articleURL, talk.eventLocation,
							add);
					adapter.addTalk(talk);
				}
				// Rebuilds every page so the added or replaced talk shows at once.
				adapter.notifyDataSetChanged();
			}
		} else if (requestCode == REQUESTCODE_CREATE_EDIT_NEW && resultCode == TalkDetailsActivity.RESULTCODE_DELETED) {
			_Data_program talkOld = (_Data_program) data.getSerializableExtra("BUNDLE_TALK_OLD");
			// the page's delete can't name a talk whose add has not answered; that answer deletes it
			_AddOrUpdateTalk pendingAdd = pendingAdd(talkOld);
			if ($(pendingAdd))
				pendingAdd.deleted = true;
			// removeTalk refreshes the pages itself.
			adapter.removeTalk(talkOld);
		} else if (requestCode == REQUESTCODE_CREATE_EDIT_NEW
				|| requestCode == REQUESTCODE_EDIT_SCHEDULE) {
			// Other results from either request code: if the list did not come from the intent and
			// the singleton holds a program, the pager is hidden and the tabs are rebuilt;
			// newUpdate shows the pager again. Hiding the search also clears the filter.
			Map<String, List<WSMap._Data_program>> lastProgram = programSingleton.getLastProgram();
			if ((!$(talksToShow) || talksToShow.size() <= 0) && $(lastProgram)) {
				viewpager.setVisibility(View.INVISIBLE);
				adapter.newUpdate();
			}
			topSearchView.hideSearch();
		}
	}

	/**
	 * The add still waiting for the server's answer of the talk that talkOld stands for, or
	 * null. Talks match by map point, as adapter.replace and removeTalk match them.
	 */
	private _AddOrUpdateTalk pendingAdd(_Data_program talkOld) {
		// Linear scan; the first matching add is returned.
		for (_AddOrUpdateTalk add : adding)
			if (add.talk.equals(talkOld))
				return add;
		return null;
	}

	/** Sends the talk as an update of the server's talk with its ids. */
	private void sendUpdate(_Data_program talk) {
		// This listener is not put in adding, so no edit or delete made while it runs is attached
		// to it; since the talk normally has two positive ids, its success only lowers the saving
		// count.
		WSEvent.update(this_, LoginAux.getLoginService(this_),
				talk.id, talk.mapPointID,
				talk.title, talk.description, talk.startEvent,
				talk.labelEvent, talk.getSpeakers(), talk.endEvent,
				talk.presentationURL, talk.articleURL,
				talk.eventLocation, new _AddOrUpdateTalk(talk));
	}

	// ********************************************************** //
	// DATA ADAPTER
	class _Adapter extends PagerAdapter implements IconPagerAdapter {
		/**
		 * Lets ProgramTabsUpdate reach the activity's views and type.
		 */
		ProgramActivity activity = ProgramActivity.this;

		List<String> titles = new ArrayList<String>();
		List<Date> dates = new ArrayList<Date>();
		List<List<ProgramScheduleImpl>> talks = new ArrayList<List<ProgramScheduleImpl>>();
		Map<Integer, _DayAdapter> adapterList = new HashMap<Integer, _DayAdapter>();

		/**
		 * With talks from the intent, it converts them, builds tabs at once and shows the filter
		 * banner. Otherwise it gets the singleton for this map with wsListener, whose answers
		 * drive newUpdate.
		 */
		public _Adapter() {
			for (EmptyLayout el : emptyLayouts)
				if($(el))
					el.showLoading();

			if ($(talksToShow) && talksToShow.size() > 0) {
				WSEvent.convertToProgramFormat(talksToShow);
				// Marks the data as live, so rows show the star buttons (see getView).
				isFromCache = false;
				newUpdate();
				loadingx.setVisibility(View.GONE);
				for (EmptyLayout el : emptyLayouts)
					if($(el))
						el.showEmpty();
				if($(filterDescription)){
					filterText.setText(filterDescription);
					filterTextContainer.setVisibility(View.VISIBLE);
				}

			} else {
				programSingleton = ProgramScheduleSingleton.getInstance(this_, item.id, wsListener);
			}
		}

		/**
		 * Reloads through the singleton unless talks came from the intent. Answers marked as
		 * cached are not passed on to super.onSuccess; only live ones are.
		 */
		public void refresh() {
			if (!$(talksToShow) || talksToShow.size() <= 0)
			programSingleton.refresh(this_, new RestJsonCall.SimpleCommunicationListener(wsListener){
				@Override
				public void onCommunicationStarted() {
					super.onCommunicationStarted();
				}
				@Override
				public void onSuccess(Object response) {
					Log.v(TAG, "#program update refresh isFromCache? "+isFromCache());
					if(!this.isFromCache())
						 super.onSuccess(response);
				}
			});
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		/**
		 * Gets the singleton for this map, preloads its meetings, and only after that succeeds
		 * replaces all tabs on the UI thread with getProgram's result. The three lists are cleared
		 * together and refilled together, so their indices stay aligned.
		 */
		public void newUpdate() {
			Log.v(TAG, "--- new update ---");
			Log.v(TAG, "newUpdate #A");
			programSingleton = ProgramScheduleSingleton.getInstanceG(
					ProgramActivity.this.this_, item.id, new RestJsonCall.SimpleCommunicationListener() {
						@Override
						public void onSuccess(final Object response) {
							super.onSuccess(response);
							Log.v(TAG, "newUpdate #B");

							final ProgramScheduleSingleton programS = (ProgramScheduleSingleton) response;
							programS.preloadMeetings(ProgramActivity.this.this_,
									new RestJsonCall.SimpleCommunicationListener() {
								@Override
								public void onSuccess(Object response) {
									super.onSuccess(response);
									Log.v(TAG, "newUpdate #C");
									runOnUiThread(new Runnable() {
										public void run() {
											Log.v(TAG, "newUpdate #D");

											Map<String, List<ProgramScheduleImpl>> toadd = programS
													.getProgram(
															this_,
															activityType != ACTIVITY_TYPE.PROGRAM,
															activityType != ACTIVITY_TYPE.PROGRAM);
											titles.clear();
											talks.clear();
											dates.clear();
											for (Map.Entry<String, List<ProgramScheduleImpl>> entry : toadd
													.entrySet()) {
												// Insertion by date: each day goes before the first
												// tab with a later date, otherwise at the end, and
												// equal dates keep map order. Example: days parsed
												// as 3 Mar, 1 Mar, 2 Mar get index 0, then 0, then
												// 1, so the tabs read 1, 2, 3 Mar.
												int tabIndex = dates.size();

												// Keys become dd-MMM by turning an ordinal suffix
												// plus space into '-', e.g. '5th Mar' becomes
												// '5-Mar'. With no year the parsed date falls in
												// 1970, so only day and month order the tabs.
												SimpleDateFormat dformat = new SimpleDateFormat(
														"dd-MMM", Locale.US);
												Date tabDate = null;
												try {
													String keydate = entry
															.getKey();
													keydate = keydate.replace(
															"st ", "-").replace(
															"nd ", "-").replace(
															"rd ", "-").replace(
															"th ", "-");
													tabDate =

													dformat.parse(keydate);
												} catch (ParseException e) {
													e.printStackTrace();
												}

												for (int i = 0; i < dates.size(); i++)
													if (tabDate.before(dates
															.get(i))) {
														tabIndex = i;
														break;
													}
												dates.add(tabIndex, tabDate);
												titles.add(tabIndex, entry
														.getKey());
												talks.add(tabIndex, entry
														.getValue());
											}
											if (adapter != null)
												adapter.notifyDataSetChanged();
											viewpager.setVisibility(View.VISIBLE);


											Log.v(TAG, "newUpdate #E");
										}
									});
								}
							});
						}
					}, false);
		}

		/**
		 * Ignores its argument and reloads through newUpdate.
		 */
		public void update(
				Set<Map.Entry<String, List<WSMap._Data_program>>> tmp) {
			newUpdate();
		}

		private List<EmptyLayout> emptyLayouts = new ArrayList<EmptyLayout>();
		/**
		 * Listener for singleton loads. On start it shows the search spinner and hides the failure
		 * and empty views. On failure it stops each built page's pull refresh and shows the
		 * failure view when no page was built. On success it rebuilds the tabs; a live answer also
		 * ends the refresh and loading state.
		 */
		RestJsonCall.SimpleCommunicationListener wsListener = new RestJsonCall.SimpleCommunicationListener() {

			@Override
			public void onCommunicationStarted() {
				super.onCommunicationStarted();
				Log.v(TAG, "onCommunicationStarted");
				runOnUiThread(new Runnable() {
					public void run() {
						callingWS = true;
						topSearchView.showLoading(true);
						failureWS.setVisibility(View.GONE);
						emptyProgram.setVisibility(View.GONE);
					}
				});
			}

			@Override
			public void onFailure() {
				super.onFailure();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callingWS = false;
						loadingx.setVisibility(View.GONE);
						topSearchView.showLoading(false);
						for (_DayAdapter d: adapterList.values())
							d.plv.finishRefresh();
						Log.v(TAG, "onFailure: adapterListSize="+adapterList.size());
						if (adapterList.size() == 0)
							failureWS.setVisibility(View.VISIBLE);
						for (EmptyLayout el : emptyLayouts)
							if($(el))
							if (talks.size() <= 0) {

								el.showError();
							} else
								el.showEmpty();
					}
				});
			}

			@Override
			public void onUnableToConnect() {
				super.onUnableToConnect();
				// Treated exactly like a failure.
				onFailure();
			}

			@Override
			public void onSuccess(final Object response) {
				super.onSuccess(response);
				runOnUiThread(new Runnable() {
					public void run() {
						Log.v(TAG, "#program wsListener onSuccess. isfromcache? " + isFromCache());
						Map<String, List<WSMap._Data_program>> map = (Map<String, List<_Data_program>>) response;
						// A cached answer rebuilds the tabs but leaves callingWS and the spinners
						// as they are; star buttons stay hidden unless offline.
						if (isFromCache()) {
							ProgramActivity.this.isFromCache = true;
							newUpdate();
						} else {
							if(!isFromCache()){
								callingWS = false;
								for (_DayAdapter d : adapterList.values())
									d.plv.finishRefresh();
							}
							map.entrySet();
							ProgramActivity.this.isFromCache = false;
							newUpdate();
							topSearchView.showLoading(false);
							loadingx.setVisibility(View.GONE);
							for(EmptyLayout el : emptyLayouts)
								if($(el))
									el.showEmpty();
						}
					}
				});

			}
		};

		@Override
		public Object instantiateItem(ViewGroup container, final int tabIndex) {

			Log.v(TAG, "instanciating new page for " + titles.get(tabIndex));
			PullToRefreshListView plv = new PullToRefreshListView(this_);
			plv.setPullToRefereshAction(new Runnable() {
				@Override
				public void run() {
					adapter.refresh();

				}
			});
			ListView lv = plv.getListView();
			plv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
			lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
			List<ProgramScheduleImpl> talks2 = talks.get(tabIndex);
			for (ProgramScheduleImpl talk : talks2) {
				if (talk instanceof _Data_program) {
					_Data_program item = (_Data_program) talk;
					Log.v(TAG, "--e #2 talk with title "+item.title+"has articleURL: "+item.articleURL);
				}
			}
			final _DayAdapter thisAdapter = new _DayAdapter(titles.get(tabIndex),
					talks2, plv);
			// The header is added before setAdapter, which older ListView versions require.
			if (showAdminArea)
				lv.addHeaderView(View.inflate(this_, R.layout.add_program_entry_list_item, null));
			lv.setAdapter(thisAdapter);
			lv.setDivider(null);
			lv.setDividerHeight(0);
			lv.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// With the header, position 0 is the header and row n shows item n-1; e.g. a
					// click at position 3 opens item 2.
					if (showAdminArea)
						if (position == 0) {
							Intent intent = new Intent(this_,
									TalkDetailsActivity_.class);

							try {
								if (dates.size() > position
										&& $(dates.get(position)))
									intent.putExtra("BUNDLE_NEW_DATE", dates
											.get(tabIndex));
							} catch (Exception e) {
								e.printStackTrace();
							}
							intent.putExtra("BUNDLE_SHOW_EMPTY", true);
							startActivityForResultEZ(intent, REQUESTCODE_CREATE_EDIT_NEW);
							return; // DON'T execute further. return.
						} else {
							position--;
						}

					onItemClicked(thisAdapter.getItem(position), view);
				}
			});

			// put replaces any earlier adapter stored under the same index, so filter and
			// wsListener reach the current page.
			adapterList.put(tabIndex, thisAdapter);
			// New pages pick up text already typed, so a search survives page rebuilds.
			String filterText = topSearchView.getFilterText();
			if (filterText != null && filterText.length() > 0) {
				thisAdapter.getFilter().filter(filterText);
			}
			EZEmptyLayout v = new EZEmptyLayout(this_, plv, EZLoadingView.STYLE.BLUE); // in case of empty WS response
			v.showEmpty(); // disable loading stuff
			v.setAdapter(thisAdapter);
			// The index tag is what destroyItem looks up with findViewWithTag.
			v.setTag(tabIndex);
			((ViewPager) container).addView(v);
			return v;
		}

		@Override
		public int getCount() {
			return titles.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The boxed position equals the Integer tag; when notifyDataSetChanged has already
			// removed every page, the lookup finds nothing and only logs.
			View view = container.findViewWithTag(position);
			if ($(view)) {
				ViewGroup vp = (ViewGroup) view.getParent();
				vp.removeView(view);
			} else {
				Log.e(TAG, "View with tag " + position
						+ " not found to DELETE");
			}
		}

		@Override
		public int getIconResId(int index) {
			// No icon resource for any page.
			return 0;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

		public int findIndexOfKey(String key) {
			// -1 when no tab has this day key.
			return titles.indexOf(key);
		}

		/**
		 * A meeting opens its request; a talk opens its page, whose save or delete comes back to
		 * onActivityResult. Schedule holes do nothing.
		 */
		private void onItemClicked(ProgramScheduleImpl programScheduleImpl, View view) {
			if (programScheduleImpl instanceof WSMeetings._Data_meeting) {
				WSMeetings._Data_meeting meetingClicked = (WSMeetings._Data_meeting) programScheduleImpl;
				Intent intent = new Intent(ProgramActivity.this.this_, RequestMeetingActivity.class);
				intent.putExtra("meeting", meetingClicked);
				ProgramActivity.this.startActivity(intent);
			} else if (programScheduleImpl instanceof _Data_program) {
				Intent intent = new Intent(this_, TalkDetailsActivity_.class);
				intent.putExtra(TalkDetailsActivity.BUNDLE_TALK, (_Data_program) programScheduleImpl);
				startActivityForResultEZ(intent, REQUESTCODE_CREATE_EDIT_NEW);
			}
		}

		/**
		 * Only built pages are filtered; pages built later read the search text in
		 * instantiateItem. Null or empty text restores each page's full list.
		 */
		public void filter(String s) {
			for (_DayAdapter adapter : adapterList.values()) {
				if (adapter != null)
					adapter.getFilter().filter(s);
				else
					Log.e(TAG, "adapter is null. filtering not done");
			}
		}

		@Override
		public void notifyDataSetChanged() {
			// All pager children are removed first so that, with POSITION_NONE, every page is
			// rebuilt from the lists.
			ProgramActivity.this.viewpager.removeAllViews();
			super.notifyDataSetChanged();
		}

		/**
		 * Returns the tab index for key. An existing key changes nothing; a new one is appended
		 * with an empty row list, unsorted by date. E.g. with two tabs, a new key lands at index
		 * 2.
		 */
		public int addTab(String key, Date date) {
			int tabIndex = findIndexOfKey(key);
			if (tabIndex < 0) {
				titles.add(key);
				dates.add(date);
				talks.add(new ArrayList<ProgramScheduleImpl>());
				notifyDataSetChanged();
				emptyProgram.setVisibility(View.GONE);
				tabIndex = titles.size() - 1;
			}
			return tabIndex;
		}

		/**
		 * Files the talk under the day key of its start, creating that tab if needed, and adds it
		 * to the singleton too. It is appended, not placed by time.
		 */
		public void addTalk(_Data_program talk) {
			String key = WSEvent.getKey(talk.startEvent);
			int keyIndex = adapter.findIndexOfKey(key);
			Log.i(TAG, "addTalk: key=" + key + "@" + keyIndex + "; " + talk);
			if (keyIndex < 0) {
				keyIndex = adapter.addTab(key, talk.startEvent);
				talks.get(keyIndex).add(talk);
			} else {
				talks.get(keyIndex).add(talk);
			}
			programSingleton.addTalk(talk);
		}

		/**
		 * The old version is found under the day of its old start and the new one is added to that
		 * same tab. remove relies on equals, which matches by map point as pendingAdd notes.
		 */
		public void replace(_Data_program talkOld, _Data_program talk) {
			Log.i(TAG, "replace: " + talkOld + " w " + talk);
			String key = WSEvent.getKey(talkOld.startEvent);
			int keyIndex = adapter.findIndexOfKey(key);
			if (keyIndex >= 0) {
				talks.get(keyIndex).remove(talkOld);
				talks.get(keyIndex).add(talk);
			} else {
				addTalk(talk);// shouldnt happen
				Log.wtf(TAG,
						"PROBLEM REPLACING TALK. IT DOESNT EXISTS ANYMORE.");
			}
			programSingleton.replace(talkOld, talk);
		}

		/**
		 * Unlike addTalk and replace, this refreshes the pages itself.
		 */
		public void removeTalk(_Data_program talkOld) {
			String key = WSEvent.getKey(talkOld.startEvent);
			int keyIndex = adapter.findIndexOfKey(key);
			if (keyIndex >= 0) {
				talks.get(keyIndex).remove(talkOld);
			}
			programSingleton.removeTalk(talkOld);
			notifyDataSetChanged();
		}
	}

	/**
	 * Listener for one add or update request. It keeps the saving count and, for an add, copies
	 * the server ids onto the talk and then carries out an edit or delete made while it waited.
	 */
	private class _AddOrUpdateTalk extends
			RestJsonCall.SimpleCommunicationListener {
		private WSMap._Data_program talk;
		/** Set when the talk was edited, or deleted, before its add answered. */
		private boolean edited = false, deleted = false;

		public _AddOrUpdateTalk(_Data_program talk) {
			this.talk = talk;
		}

		/**
		 * numTalksUpdating changes only inside runnables posted to the UI thread, so increases and
		 * decreases never interleave.
		 */
		private void increase() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					numTalksUpdating++;
					if (numTalksUpdating > 0) {
						savingTV.setText(R.string.saving_);
						CommonAuxiliary.visible(savingTV);
					}
				}
			});
		}

		/**
		 * At zero or below, the label switches to ok and is hidden 1500 ms later.
		 */
		private void decrease() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					numTalksUpdating--;
					if (numTalksUpdating <= 0) {
						savingTV.setText(R.string.ok);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								CommonAuxiliary.invisible(savingTV);
							}
						}, 1500);
					}
				}
			});
		}

		@Override
		public void onSuccess(Object response) {
			super.onSuccess(response);
			decrease();
			// Server ids are copied only onto a talk without two positive ids, such as one still
			// holding the marker, and only from an add response; a talk edited or deleted meanwhile
			// is then sent or deleted with them.
			if (!(talk.id > 0 && talk.mapPointID > 0)
					&& response instanceof WSEvent._Data_talk_added) {
				WSEvent._Data_talk_added d = (WSEvent._Data_talk_added) response;
				talk.id = d.gMarkID;
				talk.mapPointID = d.mapPointID;
				Log.w(TAG, "new talk submitted");
				// Removed from adding only once the ids are set, so an edit that arrived earlier
				// found it and is sent below with the new ids.
				adding.remove(this);
				if (deleted)
					WSEvent.deleteEvent(this_, LoginAux.getLoginService(this_), getMap().id, talk.id, null);
				else if (edited)
					sendUpdate(talk);
			}
		}

		@Override
		public void onCommunicationStarted() {
			super.onCommunicationStarted();
			increase();
		}

		@Override
		public void onUnableToConnect() {
			super.onUnableToConnect();
			onFailure();
		}

		@Override
		public void onFailure() {
			super.onFailure();
			decrease();
			adding.remove(this);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							this_,
							R.string.sorry_problem_saving_entry_try_again_later_,
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		viewpager.removeAllViews();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, day);
		int newIndex = adapter.addTab(WSEvent.getKey(c.getTime()), c.getTime());
		viewpager.setCurrentItem(newIndex, true);
	}

	// ********************************************************** //
	// DATA ADAPTER
	private class _DayAdapter extends BaseAdapter implements Filterable,
			StoreMainActivity.ObservedAdapter {
		private List<WSMap.ProgramScheduleImpl> talks = new ArrayList<WSMap.ProgramScheduleImpl>();
		private List<WSMap.ProgramScheduleImpl> allTalks = new ArrayList<WSMap.ProgramScheduleImpl>();
		private Filter filter;
		private List<StoreMainActivity.OnDataChangedListener> callbacks = new ArrayList<StoreMainActivity.OnDataChangedListener>();
		private PullToRefreshListView plv;

		private String thisKey;

		public _DayAdapter(String tabTag, List<ProgramScheduleImpl> talks, PullToRefreshListView plv) {
			Log.w(TAG, "NEW DAY ADAPTER");
			this.talks = new ArrayList<ProgramScheduleImpl>(talks);
			allTalks = new ArrayList<WSMap.ProgramScheduleImpl>(talks);
			this.thisKey = tabTag;
			this.plv = plv;
			for (WSMap.ProgramScheduleImpl talk : talks) {
				if (talk instanceof WSMap._Data_program) {
					WSMap._Data_program item = (WSMap._Data_program) talk;
					Log.v(TAG, "--e #3 added talk "+item.title +" with articleURL: " + item.articleURL);
				}
			}
		}

		@Override
		public int getCount() {
			return talks.size();
		}

		@Override
		public ProgramScheduleImpl getItem(int i) {
			return talks.get(i);
		}

		@Override
		public long getItemId(int i) {
			ProgramScheduleImpl item = getItem(i);
			return item instanceof WSMap._Data_program ? ((WSMap._Data_program) item).mapPointID : -1;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			Log.w(TAG, "Get view from adapter");
			final WSMap.ProgramScheduleImpl tmp = getItem(position);
			View v = View.inflate(viewGroup.getContext(), R.layout.list_item_program, null);

			View separator = v.findViewById(R.id.separator);
			TextView title = (TextView) v.findViewById(R.id.title);
			TextView timeSpace = (TextView) v.findViewById(R.id.timeSpace);
			View container = v.findViewById(R.id.container);
			TextView numTalksHole = (TextView) v.findViewById(R.id.numTalksHole);

 			timeSpace.setAlpha(0.5f);

			// Odd positions are white and even ones grayed; holes are always grayed.
			int bgcolorResId = position % 2 != 0 ? R.color.white : R.color.white_grayed;

			// DATA PROGRAM
			if (tmp instanceof WSMap._Data_program) {
				final WSMap._Data_program item = (WSMap._Data_program) tmp;
				final View joinButton = v.findViewById(R.id.joinButton);
				final View removeButton = v.findViewById(R.id.removeButton);
				final View enjoyButton = v.findViewById(R.id.enjoyButton);
				final ViewGroup speakersContainer = (ViewGroup) v.findViewById(R.id.speakersContainer);

				title.setText(item.title);

				joinButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						_showStarredAux(true, joinButton, removeButton);
						item.starred = true;
						// Starring changes the item in place and the singleton's schedule for this
						// day key, by map point id.
						programSingleton.addToSchedule(this_, thisKey, item.mapPointID);
					}
				});

				removeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.v(TAG, "Remove button clicked");
						_showStarredAux(false, joinButton, removeButton);
						item.starred = false;
						programSingleton.removeFromSchedule_byMapPointID(this_, thisKey, item.mapPointID);
					}
				});

				// Star buttons appear only when userAuthorized holds, and only for live data or
				// when there is no network.
				if ((!isFromCache || !InternetAccessManager.isNetworkAvailable(this_)) && userAuthorized) {
					if (item.starred)
						removeButton.setVisibility(View.VISIBLE);
					else
						joinButton.setVisibility(View.VISIBLE);
				}
				 try {
					// Example: 09:00 to 10:30 in Hall A reads '09:00 to 10:30 at Hall A'; with no
					// start it reads ' to 10:30'.
					String time = $(item.startEvent) ? format.format(item.startEvent) : "";
					if ($(item.endEvent))
						time += " to " + format.format(item.endEvent);
					if($(item.eventLocation)&&item.eventLocation.length()>0)
						timeSpace.setText(
								time+" at "+item.eventLocation);
					else timeSpace.setText(
							time);

				} catch (Exception e) {
					e.printStackTrace();
				}

				// The separator stays hidden unless at least one speaker view is shown.
				separator.setVisibility(View.GONE);
 				int numSpeakers = 0;
				// Only speakers with a name or thumbnail get a view. The first is shown and the
				// rest stay hidden until the arrow expands them. The first view's arrow shows when
				// the speaker list has more than one entry, counted before that check.
				for (WSMap._Data_speaker_basic speaker: item.getSpeakers()) {
					if (speaker != null) 
						if((speaker.name != null && speaker.name.length() > 0) 
						 ||(speaker.getThumbnail() != null)) {
 						final View speakerView = View.inflate(this_, R.layout.program_item_speaker, null);
						TextView speakerName = (TextView) speakerView.findViewById(R.id.speakerName);
						final HexagonalImageView face = (HexagonalImageView) speakerView.findViewById(R.id.face);
						final View arrowDown = speakerView.findViewById(R.id.arrowDown);
 
						speakerName.setText(speaker.name);
						String urlpic = "https://images.example/default_user";
						if ($(speaker.getImage())) {
							urlpic = CommonAuxiliary.fixProfilePicLink(speaker.getImage());
						}
						face.setImage(Uri.parse(urlpic));
						face.setVisibility(View.VISIBLE);
						speakersContainer.addView(speakerView);

						if( ++numSpeakers == 1){
							separator.setVisibility(View.VISIBLE);
							Log.v(TAG, "#speakers for "+item.title+" item.getSpeakers().size()="+item.getSpeakers().size());
							// at least 2 speakers then
							if(item.getSpeakers().size() > 1){
								arrowDown.setVisibility(View.VISIBLE);
 							}
						}

						if (numSpeakers > 1) {
							speakerView.setVisibility(View.GONE);
						}
						arrowDown.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
 								// Expands when this row's extra speakers are hidden, so each row
 								// keeps its own state.
 								if (speakersContainer.getChildCount() > 1
 										&& speakersContainer.getChildAt(1).getVisibility() != View.VISIBLE) {
									for (int i=0; i<speakersContainer.getChildCount(); i++)
										speakersContainer.getChildAt(i).setVisibility(View.VISIBLE);
 								} else {
									for (int i=1; i<speakersContainer.getChildCount(); i++)
										speakersContainer.getChildAt(i).setVisibility(View.GONE);
								}
								// Each click turns the arrow half a turn, so its direction follows
								// the expanded state.
								arrowDown.setRotation(arrowDown.getRotation() + 180);
							}
						});
					}
				}
 			}

			// HOLE ENTRY
			else if (tmp instanceof WSMap.ScheduleHole) {

				ScheduleHole item = (ScheduleHole) tmp;
				title.setText(R.string.free_space_look_for_talks);
				// Number of talks the hole groups.
				numTalksHole.setText("" + item.size());
				numTalksHole.setVisibility(View.VISIBLE);

				if ($(item.fromDate))
					timeSpace.setText(
							"from "+($(item.fromDate)?format.format(item.fromDate):"??:??")+($(item.getToDate())?" to " + format.format(item.getToDate()):""));
				else
					timeSpace.setVisibility(View.GONE);

				bgcolorResId = R.color.white_grayed;
				title.setTextColor(getResources().getColor(android.R.color.black));
				timeSpace.setTextColor(getResources().getColor(android.R.color.black));
			}

			else if (tmp instanceof WSMeetings._Data_meeting) {
				WSMeetings._Data_meeting item = (WSMeetings._Data_meeting) tmp;
				title.setText("Meeting with " + item.username);
				if ($(item.startDateTimestamp))
					timeSpace.setText("from " + format.format(new Date(item.startDateTimestamp * 1000L)));
				else
					timeSpace.setVisibility(View.GONE);

				bgcolorResId = R.color.green;
				title.setTextColor(getResources().getColor(android.R.color.white));
				timeSpace.setTextColor(getResources().getColor(android.R.color.white));
			}
 
			container.setBackgroundColor(viewGroup.getContext().getResources().getColor(bgcolorResId));
			return v;
		}

		/**
		 * Replaces the shown rows with a copy; allTalks stays whole, so clearing the filter brings
		 * every row back.
		 */
		private void update(List<ProgramScheduleImpl> t) {
			talks = new ArrayList<ProgramScheduleImpl>(t);
			notifyDataSetChanged();
		}

		@Override
		public Filter getFilter() {
			if (filter == null) {
				filter = new _Filter();
			}
			return filter;
		}

		/**
		 * Observers added through addOnDataChangedLister get the shown row count after each
		 * change, e.g. 0 after a search with no hits.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			for (StoreMainActivity.OnDataChangedListener callback : callbacks)
				callback.onDataChanged(talks.size());
		}

		@Override
		public void addOnDataChangedLister(
				StoreMainActivity.OnDataChangedListener listener) {
			if ($(listener))
				callbacks.add(listener);
		}

		class _Filter extends Filter {

			/**
			 * Runs off the UI thread and matches case-insensitively on title or speaker name, e.g.
			 * 'ai' matches 'Fair Data'. With a query only talks can match, so holes and meetings
			 * drop out.
			 */
			@Override
			protected FilterResults performFiltering(CharSequence charSequence) {
				FilterResults results = new FilterResults();
				if (charSequence != null && charSequence.length() != 0) {
					List<ProgramScheduleImpl> talksResult = new ArrayList<ProgramScheduleImpl>();
					for (ProgramScheduleImpl tmp : allTalks) {
						if (tmp instanceof _Data_program) {
							_Data_program talk = (_Data_program) tmp;
							Log.v(TAG, "performFiltering: " + charSequence
									+ " on " + talk.title + "("
									+ talk.getSpeakerName() + ")");

							// search for the string in the title or in the
							// speaker name
							if (talk.title.toLowerCase().contains(
									charSequence.toString().toLowerCase())
									|| talk.getSpeakerName().toLowerCase()
											.contains(
													charSequence.toString()
															.toLowerCase())) {
								talksResult.add(talk);
							}
						}
					}
					results.values = talksResult;
					results.count = talksResult.size();
				} else {
					// allTalks itself is passed on, but update copies it, so the shown list never
					// shares it.
					results.values = allTalks;
					results.count = allTalks.size();
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence charSequence,
					FilterResults results) {
				Log.v(TAG, "publishResults");
				update((List<ProgramScheduleImpl>) results.values);
			}
		}
	}

	/**
	 * True while a singleton load is running; cleared on failure or a live answer.
	 */
	private boolean callingWS;
	/**
	 * True until a live answer arrives; while it is true, rows hide the star buttons unless
	 * offline.
	 */
	private volatile boolean isFromCache = true;

}
