/*
 * Shows the people linked to the map from getMap() on two swipeable tabs, contacts-and-followers
 * and everyone else, with search filtering, follow and unfollow actions and live online dots. The
 * pager adapter builds one list page per tab. It keeps each page's item adapter in a
 * position-keyed map, and search text, online-status messages and follow changes are all passed to
 * every page through that map. Each item adapter loads its contacts through WSContacts, marks them
 * online from OnlineUsersManager, and keeps an unfiltered list next to the displayed, filtered
 * one. A follow or unfollow on one page is mirrored into every page by setAsFollowing and
 * setAsUnfollowing, paired with row animations.
 */
package com.caldarel.conferences;

import static com.caldarel.statics.access.CommonAuxiliary.$;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.RestJsonCall.CommunicationListener;
import com.caldarel.access.cache.CacheUtils;
import com.caldarel.access.services.WSContacts;
import com.caldarel.access.services.WSNotification;
import com.caldarel.access.services.WSNotification.NOTIFICATION_TYPE;
import com.caldarel.conferences.store.StoreMainActivity.ObservedAdapter;
import com.caldarel.conferences.store.StoreMainActivity.OnDataChangedListener;
import com.caldarel.conferences.visual.EZLoadingView;
import com.caldarel.conferences.visual.HexagonalImageView;
import com.caldarel.conferences.visual.PullToRefreshListView;
import com.caldarel.conferences.visual.TopSearchView;
import com.caldarel.conferences.visual.TopSearchView.SearchListener;
import com.caldarel.socket.OnlineUsersManager;
import com.caldarel.socket.TextMessage.ON_OFF_STATUS_VALUE;
import com.caldarel.socket.TextMessage.OnOffStatus;
import com.caldarel.socket.WSService;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.viewpagerindicator.TitlePageIndicator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_contacts)
public class ContactsActivity extends EZDrawerActivity {
	private final static String TAG = "ContactsActivity";

	/**
	 * Tabs the pager can show; each one carries the string resource used as its page title. Only
	 * CONTACTS_AND_FOLLOWERS and OTHERS are put into the pager by _Adapter.
	 */
	private static enum CONTACT_TYPE {
		FOLLOWERS(R.string.tab_title_followers), 
		CONTACTS(R.string.tab_title_mycontacts),
		OTHERS(R.string.tab_title_others),
		CONTACTS_AND_FOLLOWERS(R.string.tab_title_connections);
		
		private int textResId;

		private CONTACT_TYPE(int text) {
			this.textResId = text;
		}

		/**
		 * Resolves the title through the given Context, so the text comes from that context's
		 * current resources.
		 */
		public String getText(Context c) {
			return c.getString(textResId);
		}
	}

	/**
	 * Alias of the activity, used as the Context and outer reference inside the many anonymous
	 * listeners below, where a bare this would mean the listener.
	 */
	private ContactsActivity this_ = this;

	@ViewById
	TitlePageIndicator pagerIndicator;
	@ViewById
	ViewPager viewpager;
	@ViewById
	TopSearchView topSearchView;
	@ViewById
	View title, save_button, remove_button;
	@ViewById
	ImageView headerbg;
	@ViewById
	ViewGroup animationContainer;

	/**
	 * Network loads started minus loads finished. It is incremented in onCommunicationStarted and
	 * decremented only for non-cached results, always inside runOnUiThread blocks.
	 */
	private volatile int loadingCounter = 0;
	
	/**
	 * Replaced by a fresh instance on every onResume; the search callbacks and the follow helpers
	 * read whichever instance is current.
	 */
	private _Adapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@AfterViews
	void init() {
		// If $CancelLifeCycle$ is set after the login check, all of the view wiring below is
		// skipped.
		requireLogin(getString(R.string.session_expired));
		if ($CancelLifeCycle$)
			return;

		// Keeps up to three pages on each side built; with the two tabs used here, neither page is
		// torn down while swiping.
		viewpager.setOffscreenPageLimit(3);

		pagerIndicator.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// Page 0 is the contacts-and-followers tab, so it gets the networking pattern; any
				// other page gets the contacts pattern.
				headerbg.setBackgroundResource(arg0 == 0 ? R.drawable.networking_pattern : R.drawable.contacts_pattern);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		topSearchView.setListener(new SearchListener() {

			@Override
			public void onSearchShown() {
				// While searching, the search view takes all remaining width (zero width with
				// weight 1), and the title leaves the row to make room.
				topSearchView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				CommonAuxiliary.gone(title);
			}

			@Override
			public void onSearchHidden() {
				topSearchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				CommonAuxiliary.visible(title);
				// Hiding the search passes a null constraint, which _Filter treats like an empty
				// one, so every page gets its full list back.
				if ($(adapter))
					adapter.filter(null);
			}

			@Override
			public void onFilterChanged(String oldFilter, String newFilter) {
				// Each change of the search text refilters all pages at once, not only the visible
				// one.
				if ($(adapter))
					adapter.filter(newFilter);
			}
		});

		LoginServiceImpl login = LoginAux.getLoginService(this_);
		
		// Resets contact-type notifications for the current map when the screen opens, but only
		// when the $(login, getMap()) check passes.
		if($(login, getMap())) {
			WSNotification.resetByType(login.getUserId(), login.getToken(), getMap().id, NOTIFICATION_TYPE.contact, null);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent reuses this instance, so the login requirement is checked again here.
		requireLogin(getString(R.string.session_expired));
		if ($CancelLifeCycle$)
			return;
	}

	@Override
	protected void onOffStatusChanged(OnOffStatus message) {
		super.onOffStatusChanged(message);
		// Socket on/off messages go to every page, so each list can update its online dots.
		adapter.updateOnOffStatus(message);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if ($CancelLifeCycle$)
			return;

		// A new pager adapter rebuilds both pages, and each new item adapter schedules
		// plv.startRefresh(), so coming back to the screen starts a fresh refresh of each list.
		adapter = new _Adapter();
		viewpager.setAdapter(adapter);
		// The indicator is rebound after setAdapter so that its titles come from the new adapter.
		pagerIndicator.setViewPager(viewpager);

		pagerIndicator.setCurrentItem(0);
		viewpager.setOffscreenPageLimit(3);
	}

	@Click
	void backButton() {
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open search, which also clears the filter through onSearchHidden,
		// and only otherwise leaves the screen.
		if (topSearchView.isOpen())
			topSearchView.hideSearch();
		else
			super.onBackPressed();
	}

	/**
	 * Fades the row out while sliding it 400 px right over 700 ms, then hides it and hands it to
	 * onAnimationEnd. Cancelling goes to the same end handler, so the callback runs whether or not
	 * the animation completes.
	 */
	private void animateUnfollow(final View v, final OnClickListener onAnimationEnd) {
		AnimatorSet set = new AnimatorSet();

		ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(v, "alpha", 1f, 0f);
		ObjectAnimator translationAnim = ObjectAnimator.ofFloat(v, "translationX", 0f, 400f);
		
		alphaAnim.setDuration(700);
		translationAnim.setDuration(700);

		set.playTogether(alphaAnim, translationAnim);

		set.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animator) {
				// The row is forced visible at the start, so the fade runs on a shown view.
				CommonAuxiliary.visible(v);
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				CommonAuxiliary.gone(v);
				onAnimationEnd.onClick(v);
			}

			@Override
			public void onAnimationCancel(Animator animator) {
				onAnimationEnd(animator);
			}
		});

		set.start();
	}

	
	/**
	 * Flies a snapshot of a row up to the tab indicator, shrinking and fading it, to show the
	 * contact moving to the connections tab. The contact is marked as followed in every page only
	 * when the flight ends.
	 */
	@SuppressLint("NewApi")
	private void animateContactToConnections(final View contactItemContainer, final WSContacts._Data item) {
		// A bitmap copy of the row is animated instead of the row itself, so the real list item
		// never leaves its ListView.
		ImageView imageView = new ImageView(this_);
		imageView.setImageBitmap(CommonAuxiliary.getBitmapFromView(contactItemContainer));
		
		animationContainer.removeAllViews();
		animationContainer.addView(imageView);
		
		// Pivot properties exist only from API 11. Pivoting at the top-left makes the scale to 0.2
		// shrink toward the corner that the x and y animators position.
		if(android.os.Build.VERSION.SDK_INT >= 11) {
			imageView.setPivotX(0);
			imageView.setPivotY(0);
		}

		// Only the vertical window offsets of the row and of the indicator are used; x runs from 0
		// to 30 wherever the row sits.
		final int[] originalContact = new int[2];
		contactItemContainer.getLocationInWindow(originalContact);
		
		final int[] destination = new int[2];
		pagerIndicator.getLocationInWindow(destination);
		
		Log.v(TAG, "from: "+originalContact[1]+" to "+destination[1]);
		
		// The five animators share 800 ms and run together: the snapshot moves from the row's y to
		// the indicator's y, drifts 30 px right, fades, and scales to a fifth of its size.
		ObjectAnimator yAnim = ObjectAnimator.ofFloat(imageView, "y", originalContact[1], destination[1]);
		ObjectAnimator xAnim = ObjectAnimator.ofFloat(imageView, "x", 0, 30);
		ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(imageView, "alpha", 1f, 0f);
		ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(imageView, "scaleX", 1f, 0.2f);
		ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(imageView, "scaleY", 1f, 0.2f);
		
		yAnim.setDuration(800);
		xAnim.setDuration(800);
		alphaAnim.setDuration(800);
		scaleXAnim.setDuration(800);
		scaleYAnim.setDuration(800);
		
		AnimatorSet set = new AnimatorSet();
		set.playTogether(yAnim, xAnim, alphaAnim, scaleXAnim, scaleYAnim);
		
		set.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animator) {
				animationContainer.setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE keeps the row's space in the list while the copy
				// flies, so the rows below do not jump.
				contactItemContainer.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animator animator) {
			}
			
			@Override
			public void onAnimationEnd(Animator animator) {
				// The overlay is emptied and hidden before the lists change. Then every page marks
				// the contact as followed, and on the OTHERS page that turns its row into an empty
				// view.
				animationContainer.removeAllViews();
				animationContainer.setVisibility(View.GONE);
				
				for(_ItemAdapter iadapter : adapter.adapterList.values()) {
					iadapter.setAsFollowing(item);
				}
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}
		});
		
		// The interpolator on the set applies to all five animators. With tension 1 the snapshot
		// first pulls back a little, then overshoots its end before it settles.
		set.setInterpolator(new AnticipateOvershootInterpolator(1f));
		set.start();
	}
	
	/**
	 * Pager adapter with one ListView page per tab. It keeps each page's item adapter keyed by
	 * position, so search, online status and follow changes can reach every page.
	 */
	private class _Adapter extends PagerAdapter {
		private List<CONTACT_TYPE> titles = new ArrayList<CONTACT_TYPE>();
		/**
		 * Keyed by page position; instantiateItem overwrites the entry when a position is built
		 * again.
		 */
		private Map<Integer, _ItemAdapter> adapterList = new HashMap<Integer, ContactsActivity._ItemAdapter>();

		public _Adapter() {
			// Page order fixes the tab indices: 0 is CONTACTS_AND_FOLLOWERS, the page with the
			// header row, and 1 is OTHERS.
			titles.clear();
			titles.add(CONTACT_TYPE.CONTACTS_AND_FOLLOWERS);
			titles.add(CONTACT_TYPE.OTHERS);
		}

		public void updateOnOffStatus(OnOffStatus message) {
			for(_ItemAdapter a : adapterList.values()) {
				a.updateOnOffStatus(message);
			}
		}
		
		/**
		 * Pages are not removed from the container here, so a built page and its adapterList entry
		 * stay in place after the user swipes away.
		 */
		@Override
		public void destroyItem(ViewGroup arg0, int arg1, Object arg2) {
		}

		@Override
		public int getCount() {
			return titles.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself (the EZEmptyLayout), so an identity
			// check is the match.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final CONTACT_TYPE type = titles.get(position);

			Log.v(TAG, "creating list for " + type);
			// Each page wraps a pull-to-refresh list in an EZEmptyLayout, and that layout is what
			// gets added to the pager and returned.
			PullToRefreshListView plv = new PullToRefreshListView(this_);
			plv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			EZEmptyLayout emptyLayout = new EZEmptyLayout(this_, plv, EZLoadingView.STYLE.LIGHT);
			
			ListView lv = plv.getListView();
			lv.setBackgroundColor(this_.getResources().getColor(R.color.white));
			// When the list lays out, rows slide up over 150 ms with deceleration.
			Animation slideUpAnim = AnimationUtils.loadAnimation(this_, R.anim.slide_up);
			slideUpAnim.setDuration(150);
			slideUpAnim.setInterpolator(new DecelerateInterpolator());
			LayoutAnimationController controller = new LayoutAnimationController(slideUpAnim);
			lv.setLayoutAnimation(controller);

			final _ItemAdapter thisAdapter = new _ItemAdapter(type, emptyLayout, plv, this_);
			lv.setAdapter(thisAdapter);
			emptyLayout.setAdapter(thisAdapter);
			lv.setDividerHeight(0);
			lv.setScrollbarFadingEnabled(false);
			lv.setVerticalScrollBarEnabled(false);

			lv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A tapped row whose tag is the Integer Integer.MIN_VALUE is treated as the
					// followers-message row; every other row opens that contact's details.
					boolean isToFollowersButton = false;

					if ($(view) && $(view.getTag()) && view.getTag() instanceof Integer) {
						if ((Integer) view.getTag() == Integer.MIN_VALUE)
							isToFollowersButton = true;
					}

					if (!isToFollowersButton) {
						// getItem already maps the list position through the header offset and the
						// reversed order, so data is the contact shown in that row.
						WSContacts._Data data = (WSContacts._Data) thisAdapter.getItem(position);

						Intent intent = new Intent(this_, ContactDetailsActivity_.class);
						// The details screen gets both the contact and the current map, under
						// BUNDLE_USER_INFO and BUNDLE_ITEM_DETAILS.
						intent.putExtra("BUNDLE_USER_INFO", data);
						intent.putExtra("BUNDLE_ITEM_DETAILS", getMap());
						
						startActivity(intent);
					} else {
						// The text typed in the dialog goes to all followers of the current map;
						// an empty message sends nothing.
						final EditText input = new EditText(this_);
						new AlertDialog.Builder(this_).setTitle(getString(R.string.chat_with_followers)).setMessage(R.string.enter_your_message)
								.setView(input).setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										String message = input.getText().toString();
										if($(message) && message.length() > 0) {
											LoginServiceImpl login = LoginAux.getLoginService(this_);
											if ($(login)) {
												WSContacts.sendToFollowers(login.getUserId(), login.getToken(), Integer.parseInt(WSService.getSocketID(this_)),
														getMap().id, message, new CommunicationListener() {
															// Created on the UI thread in
															// onCommunicationStarted. Success and failure only
															// change its text and show it again, and show
															// nothing if it was never made.
															private Toast toast;

															@Override
															public void onUnableToConnect() {
																onFailure();
															}

															@Override
															public void onSuccess(Object response) {
																runOnUiThread(new Runnable() {

																	@Override
																	public void run() {
																		if($(toast)) {
																			toast.setText(R.string.message_sent_);
																			toast.show();
																		}
																	}
																});
															}

															@Override
															public void onFailure() {
																runOnUiThread(new Runnable() {

																	@Override
																	public void run() {
																		if($(toast)) {
																			toast.setText(R.string.problem_sending_message_check_your_connection_and_try_again_later_);
																			toast.show();
																		}
																	}
																});
															}

															@Override
															public void onCommunicationStarted() {
																runOnUiThread(new Runnable() {

																	@Override
																	public void run() {
																		toast = Toast.makeText(this_, R.string.sending_, Toast.LENGTH_SHORT);
																		toast.show();
																	}
																});
															}
														});
											}
										}
									}
								}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// Canceled.
									}
								}).show();
					}
				}
			});
			// Registered after the page is built; from then on, filter and status updates reach
			// this page.
			adapterList.put(position, thisAdapter);
			((ViewPager) container).addView(emptyLayout);
			return emptyLayout;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The title comes from the CONTACT_TYPE at that position; for example, position 1
			// gives the OTHERS tab title.
			return titles.get(position).getText(this_);
		}

		/**
		 * Applies the same constraint to every built page; a null constraint restores the
		 * unfiltered lists.
		 */
		public void filter(String s) {
			for(_ItemAdapter adapter : adapterList.values()) {
				if(adapter!=null)
					adapter.getFilter().filter(s);
				else{
					Log.e(TAG, "adapter is null. filtering not done");
				}
			}
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			for(_ItemAdapter adapter : adapterList.values()) {
				if(adapter!=null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Backs one page's list. notFilteredlist holds every loaded contact and list holds what is
	 * shown after filtering. getItem reads list from its end, and the connections page adds a
	 * header row at position 0.
	 */
	public class _ItemAdapter extends BaseAdapter implements Filterable, ObservedAdapter {
		/**
		 * Volatile because _Filter reads it on the filter worker thread. Writers replace it with a
		 * new ArrayList rather than changing it in place, so a running filter keeps a stable
		 * snapshot.
		 */
		private volatile List<WSContacts._Data> notFilteredlist = new ArrayList<WSContacts._Data>();
		private List<WSContacts._Data> list = new ArrayList<WSContacts._Data>();
		private Filter filter;
		/**
		 * Shared callback for both load calls. A cached result and a network result may each
		 * arrive, and only the network one ends the pull-to-refresh and touches loadingCounter.
		 */
		private RestJsonCall.SimpleCommunicationListener listener = new RestJsonCall.SimpleCommunicationListener(){
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object response) {
				super.onSuccess(response);
				final List<WSContacts._Data> res = (List<WSContacts._Data>)response;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// showEmpty is called before updateData, which fills the list later, from
						// the online-users callback.
						emptyLayout.showEmpty();
						updateData(res);
						Log.w(TAG, "loaded from cache? "+isFromCache()+" counter: "+loadingCounter);
						if(!isFromCache()) {
							if(--loadingCounter <=0) {
							}
							plv.finishRefresh();
							if(type == CONTACT_TYPE.CONTACTS_AND_FOLLOWERS && res.size() == 0) {
								viewpager.setCurrentItem(2);
							}
						}
					}
				});
			}

			@Override
			public void onFailure() {
				super.onFailure();
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Log.w(TAG, "loaded from cache? "+isFromCache()+" counter: "+loadingCounter);
						if(!isFromCache()) {
							if(--loadingCounter <=0) {
							}
							plv.finishRefresh();
						}
						// The error state's button was wired in the constructor to call loadData
						// again.
						emptyLayout.showError();
						notifyDataSetChanged();
					}
				});
			}
			
			@Override
			public void onUnableToConnect() {
				super.onUnableToConnect();
				// A connection failure is handled exactly like a failed response.
				onFailure();
			}

			@Override
			public void onCommunicationStarted() {
				super.onCommunicationStarted();
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Incremented on the UI thread, like the decrements in onSuccess and
						// onFailure.
						++loadingCounter;
						emptyLayout.showLoading();
					}
				});
			}
		};
		private CONTACT_TYPE type;
		private LoginServiceImpl login;
		private EZEmptyLayout emptyLayout;
		private List<OnDataChangedListener> callbacks = new ArrayList<OnDataChangedListener>();
		private PullToRefreshListView plv;

		/**
		 * Both retry paths, the error button and the pull gesture, call loadData. The constructor
		 * also schedules startRefresh 100 ms later through the list view.
		 */
		public _ItemAdapter(CONTACT_TYPE contactType, EZEmptyLayout emptyLayout, PullToRefreshListView plv, Activity act) {
			this.type = contactType;
			this.emptyLayout = emptyLayout;
			
			this.emptyLayout.setErrorButtonClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					loadData();
				}
			});
			
			this.plv = plv;
			this.plv.setPullToRefereshAction(new Runnable() {
				
				@Override
				public void run() {
					loadData();
				}
			});
			
			this.plv.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					_ItemAdapter.this.plv.startRefresh();
				}
			}, 100);
		}
		
		/**
		 * Sets isOnline on the first contact whose friendID matches the message source, in both
		 * the full and the filtered list, then redraws. A source that is not on this page changes
		 * nothing but still triggers a redraw.
		 */
		public void updateOnOffStatus(OnOffStatus message) {
			Log.v(TAG, message.sourceUsername+"is now "+message.value);
			for(WSContacts._Data contact : notFilteredlist) {
				if(contact.friendID == message.sourceID) {
					contact.isOnline = (message.value == ON_OFF_STATUS_VALUE.online) ? true : false;
					break;
				}
			}

			for(WSContacts._Data contact : list) {
				if(contact.friendID == message.sourceID) {
					contact.isOnline = (message.value == ON_OFF_STATUS_VALUE.online) ? true : false;
					break;
				}
			}
			
			notifyDataSetChanged();
		}

		/**
		 * Installs the contacts only after OnlineUsersManager answers. On success the result is
		 * parsed as a JSON array of user ids, and a contact is online when its friendID is in it;
		 * "[5,9]" marks friendID 9 online and 7 offline. On error the contacts keep whatever
		 * isOnline they arrived with.
		 */
		public void updateData(final List<WSContacts._Data> contacts) {
			OnlineUsersManager.load_async(this_, new CacheUtils.Callback(){

				@Override
				public void onError() {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							list = contacts;
							notFilteredlist = new ArrayList<WSContacts._Data>(list);
							notifyDataSetChanged();
						}
					});
				}

				@Override
				public void onActionStart() {
				}

				@Override
				public void onActionFinished(final Object result) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							try {
								Type typeOfMap = new TypeToken<List<Integer>>() {}.getType();		
								List<Integer> userIds = new Gson().fromJson(result.toString(), typeOfMap);
								for(WSContacts._Data contact : contacts) {
									contact.isOnline = userIds.contains(contact.friendID);
								}
							} finally {
								list = contacts;
								// The full list is a copy, so a filter that later replaces list
								// never changes notFilteredlist.
								notFilteredlist = new ArrayList<WSContacts._Data>(list);
								notifyDataSetChanged();
							}
						}
					});
				}
			});
			
		}
		
		public void loadData() {
			// The login service is fetched again on every load. getView and performFollow read
			// this field, so it is unset until the first load.
			login = LoginAux.getLoginService(this_);
			
			// The tab decides the web call: OTHERS asks for all contacts of the map, and
			// CONTACTS_AND_FOLLOWERS asks for followers plus the user's own contacts. Both calls
			// report through listener, possibly once from cache and once from the network.
			switch(type) {
			case FOLLOWERS:
			case CONTACTS:
				break;
			case OTHERS:
				WSContacts.getAllContactsMap_w_cache(this_, login.getUserId(), login.getToken(), getMap().id, listener);
				break;
			case CONTACTS_AND_FOLLOWERS:
				WSContacts.getFollowersAndMyContacts_w_cache(this_, login.getUserId(), login.getToken(), getMap().id, false, listener);
				break;
			}
		}
		
		@Override
		public int getCount() {
			// An empty list gives 0 rows, so the header on the connections page stays hidden until
			// contacts exist. Otherwise that page has one extra row; 3 contacts give 4 rows.
			return list.size()==0 ? 0 : (type == CONTACT_TYPE.CONTACTS_AND_FOLLOWERS ? list.size()+1 : list.size());
		}

		@Override
		public WSContacts._Data getItem(int position) {
			if(type == CONTACT_TYPE.CONTACTS_AND_FOLLOWERS) {
				if(position == 0)
					return null;
				position--;
			}
			return list.get(list.size()-1-position);
		}

		@Override
		public long getItemId(int position) {
			// Position 0 reports -1 without calling getItem, so the header's null item is never
			// dereferenced.
			return position == 0 ? -1 : getItem(position).friendID;
		}

		@Override
		public View getView(final int position, final View convertView, ViewGroup parent) {
			// Row backgrounds alternate by adapter position, even white and odd grayed, and the
			// header counts as position 0.
			int color = position % 2 == 0 ? R.color.white : R.color.white_grayed;

			final View v; 
			
			if(type == CONTACT_TYPE.CONTACTS_AND_FOLLOWERS && position == 0) {
				// the header row: its tag opens the message-to-followers dialog (onItemClick)
				TextView header = new TextView(this_);
				header.setText(R.string.chat_with_followers);
				header.setTag(WSService.SEND_MESSAGE_TO_FOLLOWERS);
				v = header;
			} else {
			final WSContacts._Data item = getItem(position);

			// The signed-in user's own entry, and on OTHERS any contact already followed, are
			// drawn as an empty View. Followed people therefore vanish from OTHERS without being
			// removed from its list.
			if(item.friendID == login.getUserId() || (type == CONTACT_TYPE.OTHERS && $(item.imFollowing) && item.imFollowing)) {
				v = new View(this_);
			} else {
				v = View.inflate(this_, R.layout.contacts_item, null);

				final View save_button = v.findViewById(R.id.save_button);
				final View remove_button = v.findViewById(R.id.remove_button);
				TextView companyTV = (TextView) v.findViewById(R.id.company);

				TextView name = (TextView) v.findViewById(R.id.name);
				HexagonalImageView face = (HexagonalImageView) v.findViewById(R.id.face);

				ImageView chatState = (ImageView) v.findViewById(R.id.chat_state);
				ImageView follow_state = (ImageView) v.findViewById(R.id.follow_state);
				final View addContactButton = v.findViewById(R.id.addContactButton);
				final View chatContactsButton = v.findViewById(R.id.chatContactsButton);
				final View addedContactButton = v.findViewById(R.id.addedContactButton);
				final TextView follow_state_TV = (TextView) v.findViewById(R.id.follow_state_TV);
				final ImageView onlineState = (ImageView) v.findViewById(R.id.lineStateIndicator);

				final TextView mainTagTV = (TextView) v.findViewById(R.id.mainTagTV);
				final TextView numberMoreTagTV = (TextView) v.findViewById(R.id.numberMoreTagTV);
				View tagsContainer = v.findViewById(R.id.tagsContainer);
				
				// One leading comma is dropped before splitting. The first tag is shown and the
				// rest are counted: "art,music,film" shows "art" and "+2", while ",art" shows just
				// "art".
				if(item.tags != null && item.tags.length()>0) {
					if(item.tags.startsWith(","))
						item.tags = item.tags.substring(1);
					String[] tags = item.tags.split(",");
					if(tags.length > 0) {
						tagsContainer.setVisibility(View.VISIBLE);
						mainTagTV.setText(tags[0]);
						if(tags.length > 1)
							numberMoreTagTV.setText("+"+(tags.length-1));
					}
				}

				v.setBackgroundColor(this_.getResources().getColor(color));
				// The online indicator starts hidden and is shown only for mutual follows, the
				// same rows that get the chat button.
				CommonAuxiliary.gone(onlineState);
				// Four follow states pick the arrow icon, the label and the action button. Mutual
				// rows show the chat button, following-only rows show the added button (which
				// leads to unfollow), and follower-only and unrelated rows show the add button.
				if($(item.imFollowing) && item.imFollowing) {
					if($(item.isMyFollower) && item.isMyFollower) {
						CommonAuxiliary.visible(onlineState);
						follow_state.setImageResource(R.drawable.arrow_both);
						follow_state_TV.setText(R.string.bidirectional);
						follow_state_TV.setVisibility(View.VISIBLE);
						chatContactsButton.setVisibility(View.VISIBLE);
					} else {
						follow_state.setImageResource(R.drawable.arrow_right);
						addedContactButton.setVisibility(View.VISIBLE);
						follow_state_TV.setVisibility(View.VISIBLE);
						follow_state_TV.setText(R.string.following);
					}
				} else if($(item.isMyFollower) && item.isMyFollower) {
					follow_state.setImageResource(R.drawable.arrow_left);
					addContactButton.setVisibility(View.VISIBLE);
					follow_state_TV.setVisibility(View.VISIBLE);
					follow_state_TV.setText(R.string.is_my_follower);
				} else {
					addContactButton.setVisibility(View.VISIBLE);
					follow_state_TV.setVisibility(View.GONE);
				}
				
				if($(item.isOnline) && item.isOnline)
					onlineState.setImageResource(R.drawable.online_circle);
				else
					onlineState.setImageResource(R.drawable.offline_circle);
				
				name.setText(item.friendUsername);

				final View itemView = v;
				// Unfollow flow: after confirmation the buttons swap at once, the row animates
				// away, and the removal request runs alongside the animation.
				addedContactButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						View view = View.inflate(this_, R.layout.contacts_action_confirmation, null);
						TextView messageTV = (TextView) view.findViewById(R.id.message);
						HexagonalImageView face = (HexagonalImageView) view.findViewById(R.id.face);
						String urlpic = "https://files.example/u/000000/default_user";
						if($(item.getThumbnail())) {
							urlpic = CommonAuxiliary.fixProfilePicLink(item.getThumbnail());
						}
						face.setImage(Uri.parse(urlpic));
						
						messageTV.setText(Html.fromHtml(getString(R.string.unfollow_username, item.friendUsername)));
						
						AlertDialog message = new AlertDialog.Builder(this_)
						.setTitle(R.string.are_you_sure_)
						.setPositiveButton(R.string.unfollow, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								CommonAuxiliary.gone(addedContactButton);
								addContactButton.setEnabled(false);
								CommonAuxiliary.visible(addContactButton);
								
								// [0]: the unfollow animation has ended, [1]: the removal request failed
								final boolean[] unfollowState = new boolean[2];
								// restoreFollowing runs only once both flags are true, from
								// whichever event comes second. If the request fails at 300 ms,
								// flag [1] is set then; the animation end at 700 ms sees it and
								// restores the contact.
								animateUnfollow(itemView, new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// Every page, not only this one, drops or updates the
										// contact once the row has faded out.
										for(_ItemAdapter iadapter : adapter.adapterList.values()) {
											iadapter.setAsUnfollowing(item);
										}
										unfollowState[0] = true;
										if(unfollowState[1])
											restoreFollowing(item);
									}
								});
								
								LoginServiceImpl login = LoginAux.getLoginService(this_);
								// Uses a freshly fetched login service rather than the field set
								// by loadData. On success the contact is flagged as no longer
								// followed and the add button is enabled again. A failure sets its
								// flag on the UI thread, so it is ordered with the animation
								// callback.
								WSContacts.removeContact(login.getUserId(), login.getToken(), item.mapID, item.friendID, new RestJsonCall.SimpleCommunicationListener() {
									
									@Override
									public void onSuccess(Object response) {
										super.onSuccess(response);
										item.imFollowing = false;
										addContactButton.setEnabled(true);
									}
									
									@Override
									public void onFailure() {
										super.onFailure();
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												unfollowState[1] = true;
												if(unfollowState[0])
													restoreFollowing(item);
											}
										});
									}
									
									@Override
									public void onUnableToConnect() {
										onFailure();
									}
								});
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
							}
						}).setView(view).create();

						message.show();
					}
				});

				// Only mutual contacts show this button; the contact goes to ChatActivity_ as
				// BUNDLE_USER_INFO.
				chatContactsButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(this_, ChatActivity_.class);
						intent.putExtra("BUNDLE_USER_INFO", item);
						startActivity(intent);
					}
				});

				addContactButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						View view = View.inflate(this_, R.layout.contacts_action_confirmation, null);
						TextView messageTV = (TextView) view.findViewById(R.id.message);

						HexagonalImageView face = (HexagonalImageView) view.findViewById(R.id.face);
						String urlpic = "https://files.example/u/000000/default_user";
						if($(item.getThumbnail())) {
							urlpic = CommonAuxiliary.fixProfilePicLink(item.getThumbnail());
						}
						face.setImage(Uri.parse(urlpic));
						
						messageTV.setText(Html.fromHtml(getString(R.string.follow_username, item.friendUsername)));
						
						AlertDialog message = new AlertDialog.Builder(this_)
						.setTitle(R.string.following)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								performFollow(item, itemView, addContactButton, chatContactsButton, addedContactButton);
							}
						})
						.setNegativeButton(R.string.undo, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
							}
						}).setView(view).create();

						// Once the activity's private preferences contain the key
						// showFollowingMessage, following skips the confirmation dialog and runs
						// at once; the dialog is built either way.
						if(getPreferences(MODE_PRIVATE).contains("showFollowingMessage")) {
							performFollow(item, itemView, addContactButton, chatContactsButton, addedContactButton);
						} else {
							message.show();
						}
						
					}

				});

				// Row picture: the contact's thumbnail link after fixProfilePicLink, or the fixed
				// default address when $(item.getThumbnail()) does not hold.
				String urlpic = "https://files.example/u/000000/default_user";
				if($(item.getThumbnail())) {
					urlpic = CommonAuxiliary.fixProfilePicLink(item.getThumbnail());
				}
				face.setImage(Uri.parse(urlpic));

				// The chat icon is on only when both follow flags are true, the same condition
				// that shows the chat button.
				if($(item.isMyFollower) && item.isMyFollower && $(item.imFollowing) && item.imFollowing) {
					chatState.setImageResource(R.drawable.chat_yes);
				} else {
					chatState.setImageResource(R.drawable.chat_no);
				}
				}
			}
			return v;
		}

		/**
		 * On OTHERS the contact flies to the connections tab and is marked as followed when the
		 * flight ends; on the other tab every page is updated at once. The row's buttons then
		 * switch to chat for a follower, or to added otherwise, and the add request is sent.
		 */
		private void performFollow(final WSContacts._Data item, final View itemView, final View addContactButton, final View chatContactsButton,
				final View addedContactButton) {
			if(type == CONTACT_TYPE.OTHERS) {
				animateContactToConnections(itemView, item);
			} else {
				for(_ItemAdapter iadapter : adapter.adapterList.values()) {
					iadapter.setAsFollowing(item);
				}
			}
			CommonAuxiliary.gone(addContactButton);
			if($(item.isMyFollower) && item.isMyFollower) {
				CommonAuxiliary.visible(chatContactsButton);
			} else {
				CommonAuxiliary.visible(addedContactButton);
			}
			WSContacts.addContact(login.getUserId(), login.getToken(), item.mapID, item.friendID, null);
		}

		/**
		 * Undoes a failed unfollow: the contact is flagged as followed again and is updated in, or
		 * re-added to, every page.
		 */
		private void restoreFollowing(WSContacts._Data item) {
			item.imFollowing = true;
			for(_ItemAdapter iadapter : adapter.adapterList.values()) {
				iadapter.setAsFollowing(item);
			}
		}
		
		/**
		 * Marks the contact with the same friendID as followed, or appends it when this page lacks
		 * it, then refreshes all pages through the pager adapter. The full list is replaced by a
		 * copy before the append, so a filter pass over the old snapshot is not affected.
		 */
		public void setAsFollowing(WSContacts._Data item) {
			boolean existed = false;
			for(WSContacts._Data data : notFilteredlist) {
				if(data.friendID == item.friendID) {
					data.imFollowing = true;
					existed = true;
					break;
				}
			}
			
			if(!existed) {
				notFilteredlist = new ArrayList<WSContacts._Data>(notFilteredlist);
				notFilteredlist.add(item);
				list.add(item);
			}
			adapter.notifyDataSetChanged();
		}

		/**
		 * Matches by friendID. Pages other than OTHERS drop the contact. OTHERS keeps it with
		 * imFollowing false, so getView shows it again, and appends it if it was missing.
		 * Unfollowing friendID 42 on the connections tab removes 42 there and brings 42's row back
		 * on OTHERS.
		 */
		public void setAsUnfollowing(WSContacts._Data item) {
			WSContacts._Data found = null;
			for(WSContacts._Data data : notFilteredlist) {
				Log.v(TAG, "comparing "+data.friendID+" w/ "+item.friendID);
				if(data.friendID == item.friendID) {
					data.imFollowing = false;
					found = data;
					break;
				}
			}
			
			Log.v(TAG, "removing "+found+" from "+type);
			
			if(type!=CONTACT_TYPE.OTHERS && $(found)) {
				notFilteredlist = new ArrayList<WSContacts._Data>(notFilteredlist);
				notFilteredlist.remove(found);
				list.remove(found);
			}
			
			if(type==CONTACT_TYPE.OTHERS && !$(found)) {
				notFilteredlist = new ArrayList<WSContacts._Data>(notFilteredlist);
				notFilteredlist.add(item);
				list.add(item);
			}
			
			adapter.notifyDataSetChanged();
		}
		
 
		@Override
		public Filter getFilter() {
			// Created lazily, once per adapter, so successive filter calls share one Filter
			// instance.
			if (filter == null) {
				filter = new _Filter();
			}
			return filter;
		}

		@Override
		public void notifyDataSetChanged() {
			// Listeners receive getCount(), which on the connections page includes the header row.
			super.notifyDataSetChanged();
			for(OnDataChangedListener callback : callbacks) {
				callback.onDataChanged(getCount());
			}
		}

		@Override
		public void addOnDataChangedLister(OnDataChangedListener listener) {
			if($(listener))
				this.callbacks.add(listener);
		}
		
		/**
		 * Case-insensitive substring search over the username and the raw tag string; "oo" matches
		 * username "bookworm" or tags "food,travel".
		 */
		class _Filter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// The volatile field is read once, so the whole pass runs on one snapshot even if
				// a writer replaces it in the meantime.
				final List<WSContacts._Data> source = notFilteredlist;

				// performFiltering runs on the Filter worker thread and publishResults on the UI
				// thread, so list is only swapped on the UI thread.
				if (constraint != null && constraint.length() != 0) {
					List<WSContacts._Data> contactsResult = new ArrayList<WSContacts._Data>();
					for (WSContacts._Data conf : source) {
						Log.v(TAG, "performFiltering: "+constraint+" on "+conf.friendUsername);
						
						if (conf.friendUsername.toLowerCase().contains(constraint.toString().toLowerCase())
								|| (conf.tags != null && conf.tags.toLowerCase().contains(constraint.toString().toLowerCase()))) {
							Log.i(TAG, "YUP");
							contactsResult.add(conf);
						}
					}
					results.values = contactsResult;
					results.count = contactsResult.size();
				} else {
					// a copy, so that list and notFilteredlist never share one instance
					results.values = new ArrayList<WSContacts._Data>(source);
					results.count = source.size();
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				Log.v(TAG, "publishResults");
				
				// Only the shown list is replaced; notFilteredlist is untouched, so clearing the
				// filter can bring everything back.
				list = (List<WSContacts._Data>) results.values;
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Opens ChatActivity_ with no extras, unlike the row's chat button, which passes the contact.
	 */
	public void chatButtonClicked(View v) {
		startActivity(new Intent(this_, ChatActivity_.class));
	}
}
