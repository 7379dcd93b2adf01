/*
 * Displays broadcast messages in a swipeable pager, with a full-screen overlay for reading long
 * text. Messages arrive either as a serialized list in the launching intent or, when only a
 * notification id is given, by fetching that notification's details and then one broadcast per
 * detail entry. Each fetched broadcast is appended to the adapter on the UI thread as it arrives,
 * and later intents delivered to the running activity append more. The adapter shows its list with
 * the last added message first, and every data change rebuilds all pages. Back dismisses the
 * overlay when it is showing and otherwise leaves, while the close-all and root clicks always
 * finish.
 */
package com.caldarel.conferences;

import static com.caldarel.statics.access.CommonAuxiliary.$;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSBroadcast;
import com.caldarel.access.services.WSBroadcast._Data;
import com.caldarel.access.services.WSBroadcast._Data_broadcast;
import com.caldarel.access.services.WSNotification;
import com.caldarel.access.services.WSNotification._Data_details;
import com.caldarel.conferences.visual.EZLoadingView;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.caldarel.statics.ui.ZoomOutPageTransformer;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Shows the broadcast messages of push notifications in a pager.
 */
@EActivity(R.layout.activity_push_alert)
public class PushAlertActivity extends EZDrawerActivity {

	private static final String TAG = "PushAlertActivity";
	private LoginServiceImpl login;
	/**
	 * Created in init and fed by the intent list, the download callbacks and onNewIntent.
	 */
	private _Adapter adapter;
	
	@ViewById ViewPager pager;
	@ViewById CirclePageIndicator pagerIndicator;
	@ViewById EZLoadingView loading_view;
	@ViewById View overlayContainer;
	@ViewById TextView overlayConfName;
	@ViewById TextView overlayMessage;
	
	/**
	 * Lets the inner adapter and listeners pass the activity as a Context without qualifying this.
	 */
	private PushAlertActivity this_ = this;
	
	@AfterViews
	void init(){
		Log.i(TAG, "$$init");
		
		this.login = LoginAux.getLoginService(this_);
		adapter = new _Adapter();
		pager.setAdapter(adapter);
		pager.setPageTransformer(false, new ZoomOutPageTransformer());
		// Keeps up to two pages on each side of the current one alive, so nearby pages are not
		// inflated again on every swipe.
		pager.setOffscreenPageLimit(2);
		pagerIndicator.setViewPager(pager);
			
			
		@SuppressWarnings("unchecked")
		List<_Data_broadcast> items = (List<_Data_broadcast>) getIntent().getSerializableExtra("BUNDLE_MESSAGE_ITEMS");

		// The value is -1 when the extra is missing, and only a positive id starts the download
		// below.
		final int notifID = getIntent().getIntExtra("BUNDLE_NOTIFICATION_ID", -1);

		Log.v(TAG, "items: " + items + " notifID: " + notifID);
		
		// An intent list that passes the $ check wins over the notification id; with neither, the
		// activity closes at once.
		if ($(items))
			adapter.update(items);		//information comes from intent
		else if (notifID > 0){
			// The loading view stays until the first broadcast arrives, since each success
			// callback hides it.
			loading_view.setVisibility(View.VISIBLE);
			Log.v(TAG, "$$showing data from notifID "+notifID);
			
			//we don't have details, we need to download them...
			WSNotification.getDetails(notifID, new RestJsonCall.CommunicationListener() {
				
				// Counts finished broadcast requests across all callbacks; it is only touched
				// inside runOnUiThread, so every increment happens on one thread.
				private int numCompletedRequests = 0;

				@Override
				public void onUnableToConnect() {
					onFailure();
				}
				
				@Override
				public void onSuccess(Object response) {
					@SuppressWarnings("unchecked")
					final List<_Data_details> res = (List<_Data_details>) response;
					for (int i = 0; i < res.size(); i++) {
						
						_Data_details pushNotif = res.get(i);
						
						// All broadcast requests are started at once, one per detail entry, so
						// messages reach the adapter in arrival order, not in the order of res.
						WSBroadcast.get(pushNotif.eventID, new RestJsonCall.SimpleCommunicationListener() {
							@Override
							public void onSuccess(final Object response) {
								PushAlertActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										_Data data = (WSBroadcast._Data)response;
										Log.v(TAG, "processing data: " + data);
										_Data_broadcast value = data.getValueMessage();
										// Copies the broadcast's outer date onto the message so
										// instantiateItem can show it.
										value.setDateAux(data.date);	
										adapter.add(value);
										loading_view.setVisibility(View.GONE);	//could be already gone
										numCompletedRequests++;
										// Example: with three detail entries, the notification is
										// reset with the stored user id and token only when the
										// third broadcast has been processed.
										if (numCompletedRequests == res.size()){
											WSNotification.reset(PushAlertActivity.this.login.getUserId(), 
													PushAlertActivity.this.login.getToken(), 
													notifID, null);	//reset the notification
											adapter.notifyDataSetChanged();
										}
									}
								});
							}
						});
					}
				}
				
				@Override
				public void onFailure() {
					Log.e(TAG, "Problem loading notification details. closing activity.");
					// Both a failed request and a failed connection end here, since there is
					// nothing to show.
					finish();
				}
				
				@Override
				public void onCommunicationStarted() {
				}
			});
			
		}else {
			Log.e(TAG, "no data passed. closing.");
			finish();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		@SuppressWarnings("unchecked")
		List<_Data_broadcast> items = (List<_Data_broadcast>) intent.getSerializableExtra("BUNDLE_MESSAGE_ITEMS");

		Log.i(TAG, "$$onNewIntent: " + items);
		// New messages are appended, and because getItem reads the list from the end they appear
		// at position 0.
		adapter.add(items);
	}
	
	/**
	 * Fills the overlay with the item's map name and full text, then slides it up 300 px while
	 * fading it in over 700 ms.
	 */
	private void showMessageFullscreen(_Data_broadcast item){
		Log.i(TAG, "showMessageFullscreen");
		
		overlayConfName.setText(item.mapName);
		overlayMessage.setText(item.messageText);
		
		ObjectAnimator anim1 = ObjectAnimator.ofFloat(overlayContainer, "translationY", new float[]{300, 0});
		ObjectAnimator anim2 =  ObjectAnimator.ofFloat(overlayContainer, "alpha", new float[]{0, 1});
		anim1.setDuration(700);
		anim2.setDuration(700);
		AnimatorSet set = new AnimatorSet();
		set.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// Visibility is switched on when the animation starts, so the panel is drawn from
				// its first frame.
				overlayContainer.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animator animation) {}
			@Override
			public void onAnimationEnd(Animator animation) {}
			@Override
			public void onAnimationCancel(Animator animation) {}
		});

		set.playTogether(anim1, anim2);
		// The anticipate-overshoot interpolator makes the panel pull back past its start and
		// overshoot its end before settling.
		set.setInterpolator(new AnticipateOvershootInterpolator());
		set.start();
	}
	
	/**
	 * Runs the show animation in reverse, and the overlay becomes GONE only when it ends, so
	 * isMessageFullscreenVisible reports true until then.
	 */
	private void hideMessageFillscreen(){
		ObjectAnimator anim1 = ObjectAnimator.ofFloat(overlayContainer, "translationY", new float[]{0, 300});
		ObjectAnimator anim2 =  ObjectAnimator.ofFloat(overlayContainer, "alpha", new float[]{1, 0});
		anim1.setDuration(700);
		anim2.setDuration(700);
		AnimatorSet set = new AnimatorSet();
		set.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				overlayContainer.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animator animation) {}
			@Override
			public void onAnimationEnd(Animator animation) {
				overlayContainer.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationCancel(Animator animation) {}
		});

		set.playTogether(anim1, anim2);
		set.setInterpolator(new AnticipateOvershootInterpolator());
		set.start();
	}
	
	private boolean isMessageFullscreenVisible(){
		return overlayContainer.getVisibility() == View.VISIBLE;
	}
	
	@Click
	void closeAll(){
		finish();
	}
	
	@Click
	void root(){
		finish();
	}
	
	
	@Click
	void closeOverlay(){
		hideMessageFillscreen();
	}
	
	@Override
	public void onBackPressed() {
		if (isMessageFullscreenVisible()){
			hideMessageFillscreen();
		}else
			super.onBackPressed();
	}
	
	/**
	 * Moves to the next page or finishes on the last one; with 3 pages, index 2 finishes, while
	 * index 0 scrolls smoothly to 1.
	 */
	public void closeItemClicked(View v){
		int currentItem = pager.getCurrentItem();
		
		if (currentItem == adapter.getCount()-1){	//last item
			finish();
		}else {
			pager.setCurrentItem(currentItem+1, true);
		}
	}
	
	public class _Adapter extends PagerAdapter{
		/**
		 * Holds messages in the order they were added; getItem maps pager positions onto it from
		 * the end.
		 */
		List<_Data_broadcast> al = new ArrayList<WSBroadcast._Data_broadcast>();
		
		/**
		 * Replaces the list with a copy of data without the check that update applies.
		 */
		public void updateData(List<_Data_broadcast> data){
			al = new ArrayList<WSBroadcast._Data_broadcast>(data);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return al.size();
		}
		
		public _Data_broadcast getItem(int position){
			// Reversed lookup: with 3 items, position 0 returns index 2 (the last added) and
			// position 2 returns index 0.
			return al.get(al.size()-1-position);
		}

		/**
		 * Replaces the list with a copy only when the argument passes the $ check; otherwise the
		 * current contents stay.
		 */
		public void update(List<_Data_broadcast> list){
			if ($(list)){
				al = new ArrayList<WSBroadcast._Data_broadcast>(list);
				notifyDataSetChanged();
			}
		}
		
		public void add(_Data_broadcast item){
			if ($(item)){
				al.add(item);
				notifyDataSetChanged();
			}
		}
		
		public void add(List<_Data_broadcast> items){
			if ($(items)){
				al.addAll(items);
				notifyDataSetChanged();
			}
		}
		
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page's key is its root view, the object that instantiateItem returns.
			return arg0 == arg1;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = View.inflate(this_, R.layout.psuh_alert_item, null);
			
			final ImageView cover = (ImageView) v.findViewById(R.id.cover);
			final TextView message = (TextView) v.findViewById(R.id.message);
			final View readMoreButton = v.findViewById(R.id.readMoreButton);
			final TextView confname = (TextView) v.findViewById(R.id.confname);
			final TextView date = (TextView) v.findViewById(R.id.date);
			final _Data_broadcast item = getItem(position); 
			
			message.setText(item.messageText);
			confname.setText(item.mapName);
			
			Log.v(TAG, "item date: " + item.getDateAux());
			// The date row is shown only when a date was attached, as the download path does.
			if ($(item.getDateAux())){
				date.setText(item.getDateAux());
				date.setVisibility(View.VISIBLE);
			}else {
				date.setVisibility(View.GONE);
			}
			
			// Whether the text is ellipsised is only known after layout, so the button is decided
			// here. The listener removes itself after the first layout pass.
			ViewTreeObserver vto = message.getViewTreeObserver(); 
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			    @SuppressWarnings("deprecation")
			    @Override 
			    public void onGlobalLayout() { 
			    	message.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			    	if (CommonAuxiliary.isEllipsised(message)){
			    		readMoreButton.setVisibility(View.VISIBLE);
			    	}else {
			    		readMoreButton.setVisibility(View.GONE);
					}
			    }
			});

			readMoreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.v(TAG, "read more button clicked");
					showMessageFullscreen(item);
				}
			});
			
			// The cover image loads asynchronously and is resized to 200 by 200 px before display.
			Picasso.with(this_).load(item.mapImage).resize(200, 200).into(cover);
			
			((ViewPager)container).addView(v);
			
			// Returning the view makes it the key that isViewFromObject compares by identity.
			return v;
		}
		
		/**
		 * Detaches the page's view; nothing else is kept per page.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager)container).removeView((View)object);
		}
		
	    @Override
	    public int getItemPosition(Object object)
	    {
	        // Marks every existing page as stale so notifyDataSetChanged rebuilds them all,
	        // because appending a message shifts every reversed position.
	        return POSITION_NONE;
	    }
	    
	    @Override
	    public void notifyDataSetChanged() {
	    	super.notifyDataSetChanged();
	    	Log.i(TAG, "$$notifyDataSetChanged: " + al);
	    }
		
	}
}
