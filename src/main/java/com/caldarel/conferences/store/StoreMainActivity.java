/*
 * Shows conferences in a swipeable set of list pages: near, installed, future and past, or a
 * single page of suggestions or advanced-search results. The pager adapter _Adapter chooses the
 * page set from the login state, showingSugestion and the search view. Its instantiateItem builds
 * one _ItemAdapter per page, and each item adapter fetches its data from WSMap or WSStore through
 * its own shared listener, which updates the list on the UI thread. Text in the top search view is
 * passed to the Filter of each page in adapterList, which narrows the list from the unfiltered
 * copy. Results of the item, login, advanced-search and category screens return through
 * onActivityResult, which either patches one row or rebuilds the page set with init_Adapter
 * followed by notifyDataSetChanged.
 */
package com.caldarel.conferences.store;

import static com.caldarel.statics.access.CommonAuxiliary.$;
import static com.caldarel.statics.access.CommonAuxiliary.distance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.gmaps.WSPlaces;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSStore;
import com.caldarel.conferences.AdvancedSearchStoreMainActivity_;
import com.caldarel.conferences.CategoriesFilterActivity;
import com.caldarel.conferences.CreateConferenceActivity;
import com.caldarel.conferences.EZDrawerActivity;
import com.caldarel.conferences.EZEmptyLayout;
import com.caldarel.conferences.MapActivity;
import com.caldarel.conferences.Profile2Activity_;
import com.caldarel.conferences.R;
import com.caldarel.conferences.SplashScreenActivity_;
import com.caldarel.conferences.visual.EZLoadingView;
import com.caldarel.conferences.visual.PullToRefreshListView;
import com.caldarel.conferences.visual.TopSearchView;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.access.InternetAccessManager;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreMainActivity extends EZDrawerActivity {

	/**
	 * Lets anonymous listeners and inner classes refer to the activity without writing
	 * StoreMainActivity.this.
	 */
	private StoreMainActivity this_ = this;
	private static final String TAG = "StoreMainActivity";
	public static final String BUNDLE_SEARCH_QUERY = "BUNDLE_SEARCH_QUERY";

	private View ezname;
	private TopSearchView topSearchView;
	private View hamburgerButton;
	private ImageView profileButton;

	/**
	 * When true, init_Adapter reduces the pager to a single SUGGESTION page; tapping the FUTURE
	 * list header sets it and back clears it.
	 */
	private boolean showingSugestion = false;
	
	/**
	 * These give 2739, 2740 and 2741, and the category code is separate, so onActivityResult can
	 * tell all four requests apart.
	 */
	private static final int REQUESTCODE_STORE_ITEM_ACT = 2739;
	private static final int REQUESTCODE_LOGIN = REQUESTCODE_STORE_ITEM_ACT + 1;
	private static final int REQUESTCODE_ADVANCED_SEARCH = REQUESTCODE_LOGIN + 1;
	private static final int REQUESTCODE_CATEGORY_FILTER = 2003;

	/**
	 * Advanced-search criteria filled in onActivityResult and read by the SEARCH_RESULTS case of
	 * loadData; radius goes back to 200 when each advanced-search result arrives.
	 */
	private String query;
	private WSPlaces._Data_result locationToSearch = null;
	private Date startDate = null;
	private Date endDate = null;
	private int radius = 200;

	/**
	 * When non-empty, _Filter prepends this text and a space to each constraint before matching.
	 */
	private static final String FIXED_FILTER = ""; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		setContentView(R.layout.activity_store_main);

		findViewById(R.id.bglogo).setAlpha(0.03f);

		profileButton = (ImageView) findViewById(R.id.downloadButton);
		profileButton.setVisibility(View.VISIBLE);
		hamburgerButton = findViewById(R.id.hamburgerButton);
		categoriesButton = (ImageView) findViewById(R.id.categoriesButton);

		adapter = new _Adapter();
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		// With at most four pages in the shown page sets, this keeps every page's list built and
		// loaded while swiping.
		viewpager.setOffscreenPageLimit(4);
		pagerIndicator = (PageIndicator) findViewById(R.id.pagerIndicator);

		viewpager.setAdapter(adapter);
		pagerIndicator.setViewPager(viewpager);

		// Opens on FUTURE: with a login the pages are NEAR, INSTALLED, FUTURE, PAST, so FUTURE is
		// index 2; without one INSTALLED is absent and FUTURE is index 1.
		pagerIndicator.setCurrentItem(LoginAux.isSomeoneLogged(this) ? 2 : 1);

		topSearchView = (TopSearchView) findViewById(R.id.topSearchView);
		ezname = findViewById(R.id.ezname);
		ezname.setSelected(true);
		topSearchView
				.setListener(new com.caldarel.conferences.visual.TopSearchView.SearchListener() {
					@Override
					public void onSearchShown() {
						// While search is open the search view takes the remaining header width
						// (width 0, weight 1) and the logo, profile and menu buttons are hidden.
						topSearchView
								.setLayoutParams(new LinearLayout.LayoutParams(
										0,
										LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
						CommonAuxiliary.gone(ezname);
						CommonAuxiliary.gone(profileButton);
						CommonAuxiliary.gone(hamburgerButton);
					}

					@Override
					public void onSearchHidden() {
						// On hiding, the filter of every page is cleared, the page set is
						// recomputed from the current search state and the pager rebuilds all
						// pages; then the categories icon returns to its unselected look.
						topSearchView
								.setLayoutParams(new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						CommonAuxiliary.visible(ezname);
						CommonAuxiliary.visible(profileButton);
						CommonAuxiliary.visible(hamburgerButton);
						adapter.filter(null);
						adapter.init_Adapter();
						adapter.notifyDataSetChanged();

						categoriesButton.setImageResource(R.drawable.ic_categories);
					}

					@Override
					public void onFilterChanged(String oldFilter,
							String newFilter) {
						// A filter starting with "category:", as set when the category picker
						// returns, switches to the selected categories icon.
						adapter.filter(newFilter);
						categoriesButton.setImageResource(newFilter.startsWith("category:") ? R.drawable.ic_categories_selected : R.drawable.ic_categories);
					} 
				});
		
		categoriesButton.setOnClickListener(categoriesClickedListener);

		// Remembered so onResume can detect a login or logout made while this activity was in the
		// background and rebuild the pages.
		wasLogged = LoginAux.isSomeoneLogged(this); 
	
		initIntent();
	}
	
	private ImageView categoriesButton;
	/**
	 * Opens the category picker; its choice comes back in onActivityResult under
	 * REQUESTCODE_CATEGORY_FILTER.
	 */
	private View.OnClickListener categoriesClickedListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			Intent intent = new Intent(this_, CategoriesFilterActivity.class);
			startActivityForResult(intent, REQUESTCODE_CATEGORY_FILTER);
		}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.v(TAG, "onNewIntent");
		// Stored before initIntent runs so the getIntent override returns this new intent rather
		// than the one that created the activity.
		newIntent = intent;
		initIntent();
	}

	@Override
	public Intent getIntent() {
		// Prefers the intent last delivered through onNewIntent over the launch intent, so
		// initIntent reads the latest extras.
		return $(newIntent) ? newIntent : super.getIntent();
	}

	/**
	 * Types a non-empty BUNDLE_SEARCH_QUERY extra into the search view. It also wires the
	 * advanced-search button to open that screen with the current filter, dates and place, with no
	 * transition animation; it runs again after login returns.
	 */
	private void initIntent() {
		String query = getIntent().getStringExtra(BUNDLE_SEARCH_QUERY);
		if ($(query) && query.length() > 0)
			topSearchView.setQuery(query);
		
		topSearchView.setShowAdvancedSearch(true , new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent intent = new Intent(this_, AdvancedSearchStoreMainActivity_.class);
				intent.putExtra("BUNDLE_CURRENT_FILTER", topSearchView.getFilterText());
				intent.putExtra("BUNDLE_START_DATE", startDate);
				intent.putExtra("BUNDLE_END_DATE", endDate);
				intent.putExtra("BUNDLE_PLACES_LOCATION", locationToSearch);
				startActivityForResultEZ(intent, REQUESTCODE_ADVANCED_SEARCH);
				overridePendingTransition(0, 0);
			}
		});
	}

	/** Adapter related items */
	public interface OnDataChangedListener { 
		/**
		 * Item adapters call this with the visible (filtered) item count after data updates,
		 * filter results and notifies, so one change can fire it several times.
		 */
		public void onDataChanged(int size);
	}
	public interface ObservedAdapter {
		/**
		 * Lets outside code register for count changes and read the current count.
		 */
		public void addOnDataChangedLister(OnDataChangedListener listeners);
		public int getCount();
	}
	/**
	 * Pager position of the NEAR page, recorded in instantiateItem so onLocationChanged can look
	 * up that page's adapter in adapterList.
	 */
	private int nearAdapterIndex;

	private Intent newIntent = null;

	private ViewPager viewpager;
	private PageIndicator pagerIndicator;
	private _Adapter adapter;
	/**
	 * Which page adapter and row opened StoreItemActivity, and that map's id, so an edited map
	 * returned in onActivityResult can replace just that row.
	 */
	private _ItemAdapter lastClickedAdapter = null;
	private int lastClickedIndex = -1;
	private int lastClickedMapId = -1;
	
	/**
	 * Backs one pager page of a single WSMap.TYPE; list holds what is shown after filtering, and
	 * notFilteredlist holds the full last response that every filter run starts from.
	 */
	private class _ItemAdapter extends BaseAdapter implements Filterable, ObservedAdapter {

		private ArrayList<WSMap._Data> list = new ArrayList<WSMap._Data>();
		private List<WSMap._Data> notFilteredlist = new ArrayList<WSMap._Data>();
		private WSMap.TYPE type;
		private _Filter filter;
		private PullToRefreshListView pullRefreshLayout;
		private EZEmptyLayout emptyLayout = null;

		private List<OnDataChangedListener> callbacks = new ArrayList<StoreMainActivity.OnDataChangedListener>();

		public _ItemAdapter(WSMap.TYPE type, EZEmptyLayout emptyLayout) {
			this.type = type;
			this.emptyLayout = emptyLayout;
			// Only NEAR loads here; other pages get a pull-to-refresh action that calls loadData,
			// and setPullToRefresh starts a refresh at once.
			if (type == WSMap.TYPE.NEAR) {
				loadData(type);
			}
		}
		/**
		 * An empty response hides both header map images. Otherwise a static map with one marker
		 * per conference is loaded into nearMapAux and, once loaded, its drawable is copied into
		 * nearMapBeforeAux; exceptions while building or starting the load are only printed.
		 */
		public void refreshMap(WSMap._Data[] response) {
			Log.v(TAG, "#near #maps refreshing map for " + response.length + " entries");
			if (response.length <= 0) {
				nearMapAux.setVisibility(View.GONE);
				nearMapBeforeAux.setVisibility(View.GONE);
			}
			else { 
				nearMapAux.setVisibility(View.VISIBLE);
				nearMapBeforeAux.setVisibility(View.VISIBLE);

				try {
					if ($(nearMapAux)) {
						String mapUrl = getMapWithConferencesUrl(response);
						Picasso.with(this_.getApplicationContext()).load(mapUrl).into(nearMapAux, new com.squareup.picasso.Callback() {

							@Override
							public void onSuccess() {
								nearMapBeforeAux.setImageDrawable(nearMapAux.getDrawable());
							}

							@Override
							public void onError() {
							}
						});
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		/**
		 * Ties the pull gesture to loadData for this page's type and starts a refresh immediately.
		 */
		public void setPullToRefresh(PullToRefreshListView pullRefreshLayout) {
			this.pullRefreshLayout = pullRefreshLayout;
			this.pullRefreshLayout.setPullToRefereshAction(new Runnable() {
				@Override
				public void run() {
					loadData(type);
				}
			});
			this.pullRefreshLayout.startRefresh();
		}

		/**
		 * Starts the request for the page type, and each request reports through the listener
		 * below. SUGGESTION makes no request and shows the suggestions the activity already holds.
		 */
		public void loadData(WSMap.TYPE type) {
			LoginServiceImpl login = LoginAux.getLoginService(this_);

			switch (type) {
			case ADMINING: 
				WSMap.getMapsForUser_w_cache(this_, login, WSMap.CATEGORY.CONFERENCE, false, listener);
				break;
			case FUTURE: 
				WSMap.getMapsFUTUREwithBought_w_cache(this_, WSMap.CATEGORY.CONFERENCE, login, listener);
				break;
			case PAST: 
				WSMap.getMapsPASTwithBought_w_cache(this_, WSMap.CATEGORY.CONFERENCE, login, listener);
				break;
			case NEAR: 
				// NEAR first shows its "nothing near" view, with a button to the all-conferences
				// map and a zero count, so the page has content before any result. The request
				// runs only when a last known location exists, with radius 200; onLocationChanged
				// repeats it on later fixes.
				ViewGroup ev = (ViewGroup) View.inflate(this_, R.layout.store_near_no_gps, null);
				View mapViewButton = ev.findViewById(R.id.mapViewButton);
				TextView evtext = (TextView) ev.findViewById(R.id.text);
				evtext.setText(R.string.no_items_near_you);
				mapViewButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(this_, MapActivity.class);
						intent.setAction("ACTION_SHOW_ALL_CONFERENCES");
						this_.startActivity(intent);
					}
				});
				emptyLayout.addCustomView(ev, "NOTHING_NEAR");
				emptyLayout.showCustom("NOTHING_NEAR");
				emptyLayout.setCount(0);
				Location lastKnownLocation = getLastKnownLocation();
				if (lastKnownLocation != null) {
					Log.v(TAG, "Getting near maps for location: " + lastKnownLocation.getLatitude() + ", " + lastKnownLocation.getLongitude());
					WSMap.getMapsNEARwithBought(this_, WSMap.CATEGORY.CONFERENCE, lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), 200, login, listener);
				}
				break;
			case INSTALLED: 
				WSStore.getBoughtMapsOfCategory_w_cache(this_, login, WSMap.CATEGORY.CONFERENCE, false, listener);
				break;
			case SUGGESTION:
					if (suggestions != null && suggestions.length > 0)
						updateData(Arrays.asList(suggestions));
					emptyLayout.showEmpty();
					break;
			case SEARCH_RESULTS:
				// The place's center is used only when the result and its geometry are present;
				// otherwise the search goes out with the location flag false and 0.0 coordinates.
				WSPlaces._Data_location locationAux = $(locationToSearch) && $(locationToSearch.geometry) ? locationToSearch.geometry.location : null;
				Log.v(TAG, "#advanced #search for query= " + query + " location=" + ($(locationAux) ? locationAux.lat : "NOPE" ) + "," + 
						($(locationAux) ? locationAux.lng : "NOPE" ) + " radius=" + radius + "kms from=" + startDate + " to=" + endDate);
				WSMap.advancedSearch(query, WSMap.CATEGORY.CONFERENCE, startDate, endDate, $(locationAux),
						$(locationAux) ? locationAux.lat : 0.0, $(locationAux) ? locationAux.lng : 0.0, radius, listener);
			default:
				break;
			}
		}

		/**
		 * Shared by every request of this adapter, and by onLocationChanged for NEAR; each
		 * callback moves to the UI thread before touching views or lists.
		 */
		private RestJsonCall.SimpleCommunicationListener listener = new RestJsonCall.SimpleCommunicationListener() {

			@Override public void onCommunicationStarted() {
				this_.runOnUiThread(new Runnable() {
					public void run() {
						emptyLayout.showLoading();
					}
				});
			}

			@Override
			public void onSuccess(final Object response) {
				// The cast expects each service used in loadData to answer with a WSMap._Data
				// array.
				final WSMap._Data[] thisData = (WSMap._Data[]) response;
				this_.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.v(TAG, "--b onSuccess: " + response + " newIntent? " + newIntent);
						List<WSMap._Data> list = new ArrayList<WSMap._Data>();

						for (WSMap._Data conference : thisData)
							list.add(conference);

						updateData(list);

						// Loading and pull-to-refresh end only for a response not taken from
						// cache; a cached one fills the list but leaves the loading state shown.
						if (!isFromCache()) {
							emptyLayout.showEmpty();
							if ($(pullRefreshLayout))
								pullRefreshLayout.finishRefresh();
						}

						if (!isFromCache()) {
							if (type != WSMap.TYPE.NEAR)
								emptyLayout.showEmpty();
							else
								emptyLayout.showCustom("NOTHING_NEAR");

							// An empty INSTALLED page after a fresh response moves the pager to
							// index 2, which is FUTURE because INSTALLED exists only with a login.
							if (type == WSMap.TYPE.INSTALLED && getCount() == 0)
								viewpager.setCurrentItem(2);
						}

						if (type == WSMap.TYPE.NEAR) {
							refreshMap((WSMap._Data[]) response);
						} 
						
						// The filter is re-applied after the update, so a refresh does not discard
						// what the user typed.
						if (topSearchView.isOpen()) {
							getFilter().filter(topSearchView.getFilterText());
						}
					}
				});
			}

			@Override
			public void onUnableToConnect() {
				onFailure();
			}

			// Pull-to-refresh is finished, but the error view and clearing happen only when the
			// page has no items, so rows already shown, cached ones included, are kept.
			@Override
			public void onFailure() {
					this_.runOnUiThread(new Runnable() {
						@Override public void run() {
							if ($(pullRefreshLayout))
								pullRefreshLayout.finishRefresh();
							if (getCount() <= 0) {
								if ($(emptyLayout))
									emptyLayout.showError();
								updateData(null);
							}
						}
					});
			}
		};

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public WSMap._Data getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are the map ids.
			return getItem(position).id;
		}

		
		/**
		 * Rows are recycled, so each view's visibility is set in every branch and the cover bitmap
		 * is cleared before Picasso loads; otherwise a reused row could show the previous item's
		 * state.
		 */
		@Override
		public View getView(final int position,
				final View convertView, final ViewGroup parent) {
			final WSMap._Data item = getItem(position);

			View v = convertView;
			if (v == null) {
				v = View.inflate(parent.getContext(),
						R.layout.list_item_map, null);
			}
			ImageView cover = (ImageView) v.findViewById(R.id.cover);
			TextView title = (TextView) v.findViewById(R.id.title);
			TextView date = (TextView) v.findViewById(R.id.date);
			TextView city = (TextView) v.findViewById(R.id.city);
			View cityIcon = v.findViewById(R.id.cityIcon);
			View boughtMap = v.findViewById(R.id.boughtMap);
			View privateMap = v.findViewById(R.id.privateMap);

			TextView activeTimeV = (TextView) v.findViewById(R.id.activeTimeV);
			View upgradeButton = v.findViewById(R.id.upgradeButton);
			upgradeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = "http://conferences.vendor.example#pricing-table";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					this_.startActivity_(i);
				}
			});
			View planSubscriptionV = v.findViewById(R.id.planSubscriptionV);

			// Only ADMINING rows show the subscription bar. Elapsed days are whole days (86400000
			// ms each, truncated). For example, created 10.5 days ago with expireTime 30 gives 30
			// - 10 = 20 days active in yellow, while expireTime 7 gives -3, shown in red as ended
			// 3 days ago; exactly 0 also counts as ended.
			if (type == WSMap.TYPE.ADMINING) {
				planSubscriptionV.setVisibility(View.VISIBLE);
				long passedTimeInDays = (((new Date().getTime()) - item.creationTime.getTime()) / 86400000L);
				int remainingDays = (int) (item.expireTime - passedTimeInDays);
				if (remainingDays <= 0) {
					activeTimeV.setText(Html.fromHtml(this_.getString(R.string.subscription_ended_xx_days_ago,
								"" + (remainingDays * -1)
							)));
					planSubscriptionV.setBackgroundResource(R.color.red_dark);
				}
				else {
					activeTimeV.setText(Html.fromHtml(this_.getString(R.string.active_for_more_xx_days_,
							"" + remainingDays
							)));
					planSubscriptionV.setBackgroundResource(R.color.yellow_darling);
				}
			}
			else {
				planSubscriptionV.setVisibility(View.GONE);
			}
			

			cover.setImageBitmap(null);

			if ($(item.image)) {
				cover.setVisibility(View.VISIBLE);
				Picasso
				.with(getApplicationContext())
				.load(Uri.parse(item.image))
				.resize(400, 400)
				.centerCrop()
				.into(cover);
			} else cover.setVisibility(View.GONE);

			// A bought map shows the bought badge and never the private one; otherwise the private
			// badge shows only for maps that require validation.
			if (item.bought) {
				boughtMap.setVisibility(View.VISIBLE);
				privateMap.setVisibility(View.GONE);
			}
			else {
				boughtMap.setVisibility(View.GONE);
				if (item.requireValidation) {
					privateMap.setVisibility(View.VISIBLE);
				}
				else privateMap.setVisibility(View.GONE);
			}
			
			if ($(item.title)) {
				title.setText(item.title);
				title.setVisibility(View.VISIBLE);
			} 
			else title.setVisibility(View.GONE);
			
			if ($(item.startDate)) {
				date.setText(DateFormat.format("EE, d MMMM yyyy",
						item.startDate));
				date.setVisibility(View.VISIBLE);
			}
			else date.setVisibility(View.GONE);
			
			city.setVisibility(View.GONE);
			cityIcon.setVisibility(View.GONE);
			if ($(item.local) && item.local.length() > 0) {
				city.setText(item.local);
				cityIcon.setVisibility(View.VISIBLE);
				city.setVisibility(View.VISIBLE);
			}
			return v;
		}

		/**
		 * Null gives two empty lists. The trailing empty filter republishes the full list, so
		 * listeners also hear from notifyDataSetChanged and publishResults.
		 */
		private void updateData(List<WSMap._Data> maps) {
			if ($(maps)) {
				list = new ArrayList<WSMap._Data>(maps);
				notFilteredlist = new ArrayList<WSMap._Data>(maps);
			} else  {
				list = new ArrayList<WSMap._Data>();
				notFilteredlist = new ArrayList<WSMap._Data>();
			}
			notifyDataSetChanged();

			for (OnDataChangedListener callback : callbacks) {
				callback.onDataChanged(list.size());
			}

			getFilter().filter(""); // reload data
		}

		@Override
		public Filter getFilter() {
			if (filter == null) 
				filter = new _Filter();
			return filter;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// For NEAR, every change to the visible list redraws the header map from the visible
			// items, so filtering also narrows the markers.
			if (type == WSMap.TYPE.NEAR)
				refreshMap(list.toArray(new WSMap._Data[0]));
			for (OnDataChangedListener callback : callbacks) {
				callback.onDataChanged(list.size());
			}
		}

		@Override
		public void addOnDataChangedLister(OnDataChangedListener listener) {
			if ($(listener))
				callbacks .add(listener);
		}

		/**
		 * The unfiltered slot is found with indexOf on the old visible item; if it is not found,
		 * only the visible list changes.
		 */
		public void setItem(int index, WSMap._Data map) {
			int unfilteredIndex = notFilteredlist.indexOf(list.get(index));
			if (unfilteredIndex >= 0)
				notFilteredlist.set(unfilteredIndex, map);
			list.set(index, map);
			notifyDataSetChanged();
		} 

		/**
		 * performFiltering runs off the UI thread and only reads notFilteredlist; publishResults
		 * runs on the UI thread and replaces list with a copy of the result.
		 */
		class _Filter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				Log.v(TAG, "performFiltering: " + constraint);
				FilterResults results = new FilterResults();
				if (FIXED_FILTER != null && FIXED_FILTER.length() > 0) {
					constraint = FIXED_FILTER + " " + constraint;
				}
				// A null or empty constraint returns the whole unfiltered list; otherwise each map
				// decides the match through verifiesFilter with the constraint as a String.
				if (constraint == null || constraint.length() == 0) {
					results.values = notFilteredlist;
					results.count = notFilteredlist.size();
				} else {

					List<WSMap._Data> confResult = new ArrayList<WSMap._Data>();
					for (WSMap._Data conf : notFilteredlist) {
						if (conf.verifiesFilter(constraint + ""))
							confResult.add(conf);
					}
					results.values = confResult;
					results.count = confResult.size();
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				list = new ArrayList<WSMap._Data>(
						(List) results.values);
				notifyDataSetChanged();
				for (OnDataChangedListener callback : callbacks) {
					callback.onDataChanged(list.size());
				}
			}
		}
	}

	/**
	 * titles orders the page types, and adapterList maps pager positions to the _ItemAdapter built
	 * for them; an entry is overwritten when its position is instantiated again.
	 */
	private class _Adapter extends PagerAdapter implements
	IconPagerAdapter {

		private List<WSMap.TYPE> titles = new ArrayList<WSMap.TYPE>();
		private Map<Integer, _ItemAdapter> adapterList = new HashMap<Integer, _ItemAdapter>();

		public _Adapter() {
			init_Adapter();
		}

		/**
		 * Priority order: suggestions mode gives one SUGGESTION page, then an active advanced
		 * search gives one SEARCH_RESULTS page, and otherwise NEAR, INSTALLED (only with a login),
		 * FUTURE and PAST. Callers follow it with notifyDataSetChanged so the pager rebuilds.
		 */
		public void init_Adapter() {
			titles.clear();
			Log.v(TAG, "showingSugestion? " + showingSugestion);
			if (showingSugestion) {
				titles.add(WSMap.TYPE.SUGGESTION);
			} else if ($(topSearchView) && topSearchView.isAdvancedSearchActive()) {
				titles.add(WSMap.TYPE.SEARCH_RESULTS);
			} else {
				titles.add(WSMap.TYPE.NEAR);
				if (LoginAux.isSomeoneLogged(this_))
					titles.add(WSMap.TYPE.INSTALLED);
				titles.add(WSMap.TYPE.FUTURE);
				titles.add(WSMap.TYPE.PAST);
			}
			Log.v(TAG, "titles=" + titles);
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
		public int getIconResId(int index) {
			return 0;
		}

		@Override
		public int getItemPosition(final Object object) {
			// POSITION_NONE makes the ViewPager destroy and recreate every page on
			// notifyDataSetChanged, so a changed page set gets fresh lists and adapters.
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return this_.getText(titles.get(position).titleResId);
		}

		@Override
		public void destroyItem(final ViewGroup container,
				final int position, final Object object) {
			final View view = (View) object;
			((ViewPager) container).removeView(view);
		}

		/**
		 * Each page is an EZEmptyLayout wrapping a plain ListView for NEAR, or a pull-to-refresh
		 * list for any other type, and its new _ItemAdapter is stored under the page's position.
		 */
		@Override
		public Object instantiateItem(final ViewGroup container, int position) {
			final WSMap.TYPE type = titles.get(position);
			PullToRefreshListView pullRefreshLayout = null;
			ListView lv;

			View auxView;

			if (type == WSMap.TYPE.NEAR) {
				lv = new ListView(this_);
				auxView = lv;
				nearAdapterIndex  = position;
			} else {
				pullRefreshLayout = new PullToRefreshListView(this_);
				pullRefreshLayout
				.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				lv = pullRefreshLayout.getListView();
				if ($(pullRefreshLayout.getHeader()) )
					pullRefreshLayout.getHeader()
						.setTextColor(getResources().getColor(R.color.white));
				auxView = pullRefreshLayout;
			}

			EZEmptyLayout v = new EZEmptyLayout(this_, auxView, EZLoadingView.STYLE.LIGHT);
			final _ItemAdapter thisAdapter = new _ItemAdapter(type, v);
			adapterList.put(position, thisAdapter);

			if (pullRefreshLayout != null)
				thisAdapter.setPullToRefresh(pullRefreshLayout);
			v.setAdapter(thisAdapter);
			lv.setDivider(getResources().getDrawable(
					R.drawable.transparent));
			lv.setDividerHeight((int) CommonAuxiliary
					.convertDpToPixel(
							5,
							StoreMainActivity.this.this_));
			lv.setScrollbarFadingEnabled(false);
			lv.setVerticalScrollBarEnabled(false);
			lv.setSelector(getResources()
					.getDrawable(
							R.drawable.transparent));
			lv.setCacheColorHint(getResources().getColor(
					android.R.color.transparent));
			lv.setBackgroundColor(getResources()
					.getColor(
							android.R.color.transparent));

			// FUTURE gets a suggestions header at list position 0, which the click handler treats
			// as a request to show suggestions.
			if (type == WSMap.TYPE.FUTURE) {
				// show suggestions
				ViewGroup suggestionsHeader = (ViewGroup) View.inflate(this_,
						R.layout.discover_conferences_list_item,
						null);
				lv.addHeaderView(suggestionsHeader);
				loadSugestions(suggestionsHeader);

			}
			// Header rows shift list positions, so each header case handles position 0 itself and
			// decrements the others before indexing the adapter; for example, tapping the first
			// conference on FUTURE arrives as position 1 and reads item 0.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Log.v(TAG, "onItemClicked type="+type+" position=" + position);
					if (type == WSMap.TYPE.NEAR) {
						// view map first
						if (position == 0) {
							Intent intent = new Intent(this_, MapActivity.class);
							intent.setAction("ACTION_SHOW_ALL_CONFERENCES");
							startActivity(intent);
							return;
						}
						else position--;
					}
					if (type == WSMap.TYPE.INSTALLED && ((ListView) parent).getHeaderViewsCount() > 0) {
						if (position == 0)  {
							if (InternetAccessManager.isNetworkAvailable(this_.getApplicationContext()))
								startActivity(new Intent(this_, CreateConferenceActivity.class));
							else new AlertDialog.Builder(this_)
							.setTitle(R.string.no_internet_access)
							.setMessage(R.string.you_are_currently_offline_creating_a_conference_offline_is_a_feature_comming_soon_)
							.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) { }
							}).create().show();
							return;
						}
						else position--;
					}
					if (type == WSMap.TYPE.FUTURE) {
						if (position == 0) {
							// Switches to the single SUGGESTION page and rebuilds the pager.
							showingSugestion = true;
							_Adapter.this.init_Adapter();
							StoreMainActivity.this.adapter.notifyDataSetChanged();
							return;
						}
						else position--;
					}

					final WSMap._Data itemClicked = thisAdapter.getItem(position);
					// Remembered so an edit returned from StoreItemActivity can update this row in
					// place.
					lastClickedAdapter = thisAdapter;
					lastClickedIndex = position;
					lastClickedMapId = itemClicked.id;

					Intent intent = new Intent(this_,
							StoreItemActivity.class);
					intent.putExtra("BUNDLE_ITEM_DETAILS", itemClicked);

					startActivityForResultEZ(intent, REQUESTCODE_STORE_ITEM_ACT);
					return;
				}
			});
			
			// The NEAR header holds the two images that refreshMap fills and shows the same radius
			// of 200 used in the near requests.
			if (type == WSMap.TYPE.NEAR) {
				View header = View.inflate(this_, R.layout.near_header, null);
				TextView radius = (TextView) header.findViewById(R.id.radius);
				radius.setText(getString(R.string.radius_, "200"));
				nearMapAux = (ImageView) header.findViewById(R.id.map);
				nearMapBeforeAux = (ImageView) header.findViewById(R.id.map_before);
				lv.addHeaderView(header);
			}
			lv.setAdapter(thisAdapter);

			((ViewPager) container).addView(v);
			return v;
		}

		/**
		 * Passes the text to each page adapter instantiated so far; null clears the filter.
		 */
		public void filter(String s) {
			Log.v(TAG, "filtering by " + s);
			for (_ItemAdapter adapter : adapterList.values()) {
				if (adapter != null) {
					adapter.getFilter().filter(s);
				}
				else Log.e(TAG, "adapter is null. filtering not done");
			}
		}

		@Override
		public void notifyDataSetChanged() {
			// Views are removed before the base notify, so the recreation forced by POSITION_NONE
			// starts from an empty pager.
			viewpager.removeAllViews();
			super.notifyDataSetChanged();
		}

	}

	private ImageView nearMapAux;
	private ImageView nearMapBeforeAux;
	
	/**
	 * Latest suggestions, written by SuggestionsCommunicationListener and read by the SUGGESTION
	 * case of loadData.
	 */
	WSMap._Data[] suggestions;
	
	private void loadSugestions(ViewGroup sugestionsHeader) {
	}

	@Override
	public void drawerEnabledStateUpdate() {
		// The side drawer is enabled only while someone is logged in.
		super.setDrawerEnabled(LoginAux.isSomeoneLogged(this_));
	}

	private void showFeatureCommingSoonMessage() {
		new AlertDialog.Builder(this_).setMessage(R.string.feature_comming_soon).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	private boolean wasLogged;
	@Override protected void onResume() {
		super.onResume();
		startLocationUpdates();

		int resId = R.drawable.profile_hex_color_s;
		profileButton.setImageResource(resId);

		// The page set depends on login (INSTALLED), so a changed login state rebuilds the pager
		// with a new _Adapter and then tries to restore the previous page index.
		if (wasLogged != LoginAux.isSomeoneLogged(this_)) {
			int index = viewpager.getCurrentItem();
			viewpager.setCurrentItem(0);
			adapter = new _Adapter();
			viewpager.setAdapter(adapter);
			viewpager.setCurrentItem(index);
		}
		LoginServiceImpl login = LoginAux.getLoginService(this_);
		// The menu button is dimmed when there is no login service.
		if ($(login))
			hamburgerButton.setAlpha(1.0f);
		else hamburgerButton.setAlpha(0.2f);
		wasLogged = LoginAux.isSomeoneLogged(this_); 
	}

	/**
	 * Logged-in users go to the profile; others get the splash login in return-after-login mode,
	 * and its result runs initIntent again.
	 */
	public void installedMapsClicked(View v) {
		if (LoginAux.isSomeoneLogged(this_)) {
			Intent intent = new Intent(this_, Profile2Activity_.class);
			startActivity(intent);
		}
		else {
			Log.v(TAG, "installedMapsClicked");
			Intent intent = new Intent(this_, SplashScreenActivity_.class);
			intent.putExtra("BUNDLE_JUST_LOGIN_AND_RETURN_PLEASE", true);
			intent.putExtra("BUNDLE_MESSAGE", getString(R.string.login_to_access_conf));
			startActivityForResult(intent, REQUESTCODE_LOGIN);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the search, then leaves suggestions mode, and only after that leaves
		// the activity.
		if (topSearchView.isOpen()) {
			topSearchView.hideSearch();
		} else {
			if (showingSugestion) {
				showingSugestion = false;
				adapter.init_Adapter();
				adapter.notifyDataSetChanged();
			} else
				super.onBackPressed();
		}
	}

	@Override protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult req=" + requestCode + " res=" + resultCode  + " data=" + data);
		// An edited map replaces its row in place when its id matches the remembered click; any
		// other id rebuilds all pages.
		if (requestCode == REQUESTCODE_STORE_ITEM_ACT && resultCode == StoreItemActivity.RESULTCODE_MAP_EDITED && $(data)) {
			WSMap._Data newMapData = (WSMap._Data) data.getSerializableExtra("BUNDLE_MAP_EDITTED");
			if (lastClickedIndex >= 0 && $(lastClickedAdapter)) {
				// is the same?
				if (newMapData.id == lastClickedMapId)
					// update only this one
					lastClickedAdapter.setItem(lastClickedIndex, newMapData);
				else {
					// refresh all
					adapter.notifyDataSetChanged();
				}
			}
		}
		else {
			if (requestCode == REQUESTCODE_LOGIN) {
				// force init intent
				super._initIntent();
				this_.initIntent();
			}
			else if (requestCode == REQUESTCODE_ADVANCED_SEARCH && $(data)) {
				// Criteria are reset first so a field missing from this result does not keep an
				// older value.
				locationToSearch = null;
				radius = 200;
				query = null;
				query = data.getStringExtra("BUNDLE_CURRENT_FILTER");
				Log.v(TAG, "#advanced #search query: " + query);
				topSearchView.showSearch();
				topSearchView.setQuery(query);
				try {
					// If the place or its geometry is absent, the exception is caught before
					// locationToSearch is set, so the search runs without a location and with
					// radius 200.
					WSPlaces._Data_result placesResult = (WSPlaces._Data_result) data.getSerializableExtra("BUNDLE_PLACES_LOCATION");
					WSPlaces._Data_viewport viewport = placesResult.geometry.viewport;
					locationToSearch = placesResult;
					if ($(viewport)) {
						// The ceiling of the viewport's corner-to-corner distance is halved and
						// divided by 1000 in integer arithmetic: 5400 becomes 2700, then 2, and
						// anything under 2000 gives 0. Without a viewport the radius is 1.
						radius = (int) Math.ceil(distance(viewport.northeast.lat, viewport.southwest.lat, viewport.northeast.lng, viewport.southwest.lng, 0, 0));
						radius = radius/2/1000;
					}
					else radius = 1;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				startDate = (Date) data.getSerializableExtra("BUNDLE_START_DATE");
				endDate = (Date) data.getSerializableExtra("BUNDLE_END_DATE");
				WSPlaces._Data_location locationAux = $(locationToSearch) && $(locationToSearch.geometry) ? locationToSearch.geometry.location : null;
				Log.v(TAG, "#advanced #search for query= " + query + " location=" + ($(locationAux) ? locationAux.lat : "NOPE" ) + "," + 
						($(locationAux) ? locationAux.lng : "NOPE" ) + " radius=" + radius + "kms from=" + startDate + " to=" + endDate);

				// The advanced flag, and with it the single SEARCH_RESULTS page, is set only when
				// a place or a date was chosen.
				topSearchView.setAdvancedSearchActive($(locationAux) || $(startDate) || $(endDate));
				adapter.init_Adapter();
				adapter.notifyDataSetChanged();
			} else if (requestCode == REQUESTCODE_CATEGORY_FILTER && data != null) {
				String categoryFilter = data.getStringExtra("BUNDLE_SELECTED_FILTER");
				Log.v(TAG, "selected category=" + categoryFilter);
				// "All" closes the search instead; any other category becomes a "category:" query,
				// the prefix that onFilterChanged checks for the categories icon.
				if (!categoryFilter.equals("All")) {
					topSearchView.setQuery("category:" + categoryFilter);
				}
				else topSearchView.hideSearch();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pager's page views when the activity is destroyed.
		viewpager.removeAllViews();
	}
	
	/**
	 * Builds a static map request for a 600x300 roadmap with one red marker per conference at
	 * latitude,longitude; %7C is the URL-encoded "|" separator, and an empty array gives a map
	 * without markers.
	 */
	public static String getMapWithConferencesUrl(WSMap._Data[] myConfs) {
		String markers = "";
        for (WSMap._Data conf : myConfs) {
        	markers += "&markers=color:red%7C" + conf.latitude + "," + conf.longitude;
        }
        final String url =
            "http://maps.googleapis.com/maps/api/staticmap?"
                    + "size=" + 600 + "x" + 300 + "&maptype=" + "roadmap" + markers;


        return url;
    }
	
	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);

		// The type check guards against the stored NEAR position now holding another page after
		// the page set changed; a null location does nothing.
		_ItemAdapter nearAdapter = adapter.adapterList.get(nearAdapterIndex);
		if (location != null && $(nearAdapter) && nearAdapter.type == WSMap.TYPE.NEAR) {
			Log.v(TAG, "onLocationChanged: Getting near maps for location: " + location.getLatitude() + ", " + location.getLongitude());
			WSMap.getMapsNEARwithBought(this_, WSMap.CATEGORY.CONFERENCE, location.getLatitude(), location.getLongitude(), 200, LoginAux.getLoginService(this_), 
					nearAdapter.listener);
		}
	}

}
