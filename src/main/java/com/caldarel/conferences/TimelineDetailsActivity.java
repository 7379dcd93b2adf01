/*
 * Shows one timeline image item in detail, and lets the user like, comment on, download, share,
 * remove or report it. The item comes as a serialized intent extra or is fetched by id, and
 * initItem then fills the views. A passed thumbnail shows first, and Picasso replaces it with the
 * full image in a zoomable PhotoViewAttacher. The fields item, iLiked, likeEnabled,
 * numberOfNewLikes and intentResult are shared by the like, comment and result code, and every
 * change is returned to the caller through setResult. onCreate must read the item before init
 * runs, because init relies on that field.
 */
package com.caldarel.conferences;

import static com.caldarel.statics.access.CommonAuxiliary.$;
import static com.caldarel.statics.access.CommonAuxiliary.check;
import static com.caldarel.statics.access.CommonAuxiliary.isVisible;
import static com.caldarel.statics.access.CommonAuxiliary.visible;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldarel.access.RestJsonCall.CommunicationListener;
import com.caldarel.access.RestJsonCall.SimpleCommunicationListener;
import com.caldarel.access.Utils;
import com.caldarel.access.Utils.ProgressCallback;
import com.caldarel.access.database.FilesDataSource;
import com.caldarel.access.services.WSComplaint;
import com.caldarel.access.services.WSComplaint.TYPE;
import com.caldarel.access.services.WSGuidemarks;
import com.caldarel.access.services.WSMap;
import com.caldarel.conferences.visual.TimelineDetailsItem;
import com.caldarel.modules.notifications.EZNotification;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.access.InternetAccessManager;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.caldarel.statics.ui.EZProgressButton;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import uk.co.senab.photoview.PhotoViewAttacher;
import uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener;

@EActivity(R.layout.activity_timeline_details)
public class TimelineDetailsActivity extends EZDrawerActivity {

	private static final String TAG = "TimelineDetailsActivity";
	
	/**
	 * Anonymous listeners use this reference as the activity Context, so they need no qualified
	 * this.
	 */
	private TimelineDetailsActivity this_ = this;
	
	/**
	 * Extra keys. BUNDLE_ITEM carries the serializable item, BUNDLE_THUMBNAIL a bitmap shown while
	 * loading, and BUNDLE_GUIDEMARK_ID an id used when no item is passed.
	 */
	public static final String BUNDLE_ITEM = "Timeline_BUNDLE_ITEM";
	public static final String BUNDLE_THUMBNAIL = "BUNDLE_THUMBNAIL";
	public static final String BUNDLE_GUIDEMARK_ID = "BUNDLE_GUIDEMARK_ID";
	/**
	 * Request code that onActivityResult matches when the comments screen returns.
	 */
	public static final int REQUESTCODE_COMMENTS = 9281;
	
	/**
	 * These views are bound after the layout is set, so they are unusable in onCreate and ready
	 * from init onward.
	 */
	@ViewById View mainContainer;
	@ViewById TextView titleTV;
	@ViewById ImageView image;
	@ViewById ViewPager viewpager;
	@ViewById ImageView thumbnail;
	@ViewById TextView numLikes;
	@ViewById TextView numComments;
	@ViewById View removeThisGuidemark;
	@ViewById View complaint;
	@ViewById View moreOptions;
	@ViewById View moreButton;
	@ViewById View closeDetailsButton;
	@ViewById ViewGroup animationContainer;
	@ViewById View action_bar;
	@ViewById EZProgressButton loading;
	@ViewById View likeButton;
	@ViewById ImageView likeButtonImage;
	@ViewById ImageView likedButtonImage;
	@ViewById View program_link;
	@ViewById View commentsButton;
	
	/**
	 * attacherMain exists only after the full image loads, so either attacher can still be null in
	 * onDestroy.
	 */
	private PhotoViewAttacher attacherMain;
	private PhotoViewAttacher attacherThumbnail;
	
	private WSGuidemarks._Data item; 
	private WSMap._Data map;
	
	/**
	 * likeEnabled stays false until the server reports this user's like status and while a like
	 * request is pending. isInternetOn tells _undoLike whether to restore full opacity.
	 */
	private boolean likeEnabled = false, isInternetOn = true;
	/**
	 * Net like change this session: liking gives 1, liking then unliking gives 0, and unliking a
	 * liked item gives -1.
	 */
	private int numberOfNewLikes = 0;
	/**
	 * One intent collects both the likes and comments extras, so each setResult call sends every
	 * change made so far.
	 */
	private Intent intentResult = new Intent();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This can be null when the caller passed only an id; init then fetches the item.
		item = (WSGuidemarks._Data) getIntent().getSerializableExtra(BUNDLE_ITEM);
		map = getMap();
		// The default result means leaving without changes reports cancel; likes or comments later
		// switch it to RESULT_OK.
		setResult(RESULT_CANCELED);
	}
	
	@AfterViews protected void init() {
		// Liking looks disabled until the like status arrives in initItem.
		likeButton.setAlpha(0.3f);
		
		//getting the ready bitmap
		Bitmap bundleThumbnail = getIntent().getParcelableExtra(BUNDLE_THUMBNAIL);
		// The passed bitmap shows at once; without one, a placeholder background is used.
		if (bundleThumbnail != null) thumbnail.setImageBitmap(bundleThumbnail);
		else thumbnail.setBackgroundResource(R.drawable.clouds);
		attacherThumbnail = new PhotoViewAttacher(thumbnail);
		// The spinner stays until the full image load succeeds or fails.
		loading.setState(EZProgressButton.STATE.LOADING);
		loading.setVisibility(View.VISIBLE);
		
		mainContainer.setClickable(true);
		mainContainer.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Log.v(TAG, "background long clicked");
				moreButtonClicked();
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		thumbnail.setClickable(true);
		attacherThumbnail.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Log.v(TAG, "Thumbnail long clicked");
				moreButtonClicked();
				return false;
			}
		});
		attacherThumbnail.setOnPhotoTapListener(new OnPhotoTapListener() {
			@Override
			public void onPhotoTap(View view, float x, float y) {
				moreOptions.setVisibility(View.GONE);
			}
		});
		if ($(item)) {
			initItem();
		} else {
			// -1 means no id was given; check asserts that an id or the item was passed.
			int itemID = getIntent().getIntExtra(BUNDLE_GUIDEMARK_ID, -1);
			check("Either itemID or item itself passed as parameter", itemID > -1);
			// UI work in these callbacks is posted with runOnUiThread. A failed or unreachable
			// request shows a toast and closes the screen.
			WSGuidemarks.getGuideMark(itemID, new CommunicationListener() {
				@Override public void onUnableToConnect() {
					onFailure();
				}
				@Override public void onSuccess(Object result) { 
					item = (WSGuidemarks._Data) result; 
					runOnUiThread(new Runnable() { @Override public void run() { 
						initItem();
					}}); 
				}
				@Override public void onFailure() { 
					runOnUiThread(new Runnable() { @Override public void run() {
						Toast.makeText(this_, R.string.problem_connecting_to_the_server_try_again_later, Toast.LENGTH_SHORT).show();
						finish();
					}}); 
				}
				@Override public void onCommunicationStarted() {}
			});
		}
	}
	
	/**
	 * Fills the screen from item; it runs directly from init or after the server fetch.
	 */
	private void initItem() {
		if ($(item)) {
			//checking if program_link has to be shown
			WSMap.getOneMapPointID_w_cache(this_, getMap().id, true, new SimpleCommunicationListener() {
				public void onSuccess(Object result) {
					super.onSuccess(result);
					WSMap._Data_point_aux res = (WSMap._Data_point_aux) result;
					visible(program_link, item.mapPointID != res.mapPointID);
				}
			});
			
			//loading full image. Up to 900x900
			final int exifRotation = CommonAuxiliary.getAngleToRotate(item.getDataExtra().orientation);
			// resize with centerInside fits the photo within 900x900 and keeps its aspect ratio,
			// so a 1800x1200 photo loads as 900x600.
			Picasso.with(this_).load(item.value).resize(900, 900).centerInside().rotate(exifRotation).into(image, new Callback() {
				@Override public void onSuccess() {
					Log.v(TAG, "#details loading full picture onSuccess");
					// The attacher is made only after the drawable is set. Hiding the thumbnail
					// then reveals the full image.
					attacherMain = new PhotoViewAttacher(image);
					attacherMain.setOnPhotoTapListener(new OnPhotoTapListener() { 
						@Override public void onPhotoTap(View view, float x, float y) {
							Log.v(TAG, "onPhotoTap");
							moreOptions.setVisibility(View.GONE);
						}
					});
					attacherMain.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							Log.v(TAG, "full image long clicked");
							moreButtonClicked();
							return false;
						}
					});
					thumbnail.setVisibility(View.GONE);
					loading.setVisibility(View.INVISIBLE);
				}
				@Override public void onError() {
					Log.v(TAG, "#details loading full picture onError");	
					loading.setVisibility(View.INVISIBLE);
					// On error the thumbnail stays visible and its background becomes the
					// broken-cloud image.
					thumbnail.setBackgroundResource(R.drawable.clouds_broken);
				}
			});  
			
			// The owner gets the remove option and everyone else the report option, never both.
			if (item.userID == LoginAux.getLoginService(this_).getUserId()) { 
				removeThisGuidemark.setVisibility(View.VISIBLE); 
				complaint.setVisibility(View.GONE);
			} else {
				removeThisGuidemark.setVisibility(View.GONE); 
				complaint.setVisibility(View.VISIBLE);
			}
			
			titleTV.setText(TimelineDetailsItem.posterText(item));
			// Concatenating with "" passes a string; setText with an int would be read as a
			// resource id.
			numComments.setText(""+item.numComments);
			numLikes.setText(""+item.numLikes);
			
			
			action_bar.setVisibility(View.VISIBLE);
			
			//remembering if i liked or not this item
			likeEnabled = false;
			WSGuidemarks.getUserLikeStatusForGuidemark(item.id, LoginAux.getLoginService(this_), new SimpleCommunicationListener() {
				@Override
				public void onSuccess(Object result) {
					super.onSuccess(result);
					WSGuidemarks._Data_user_like_status res = (WSGuidemarks._Data_user_like_status) result;
					// The liked overlay image shows only when the server says this user already
					// liked the item.
					iLiked = res.like;
					likedButtonImage.setVisibility(iLiked ? View.VISIBLE : View.GONE);
					likeEnabled = true;
					likeButton.setAlpha(1f);
				}
			});
		}
	};
	
	@Override 
	public void onDestroy() {
		super.onDestroy();
		// Releases both attachers' hold on their image views.
		if (attacherMain != null) attacherMain.cleanup();
		if (attacherThumbnail != null) attacherThumbnail.cleanup();
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
	    switch(keycode) {
	        // The hardware menu key toggles the options panel like the more button.
	        case KeyEvent.KEYCODE_MENU:
	            moreButtonClicked();
	            return true;
	    }
	    return super.onKeyDown(keycode, e);
	}
	
	private void _downloadImage() {
		if ($(item)) {
			//downloading logic
			final LoginServiceImpl login = LoginAux.getLoginService(this_);
			// The file name joins the map title and item id, so map "Expo" and item 42 give
			// "Expo_42.jpg" in the default download folder.
			final String filePath = Utils.getDefaultDownloadFolder(map.title+"_"+item.id+".jpg");
			// A generic label is used when the item has no description.
			final String description = $(this_.item.description) ? this_.item.description : getString(R.string.image); 
			Utils.Callback callback = new Utils.Callback() {
				@Override
				public void onSuccess(File f) {
					// After a file is saved it is recorded in the user's downloaded files and
					// passed to the media scanner so the gallery can index it.
					FilesDataSource.add_downloadedFile_async(this_, login.getUserId(), map.id, map.title, description+" ("+this_.map.title+")", filePath);
					MediaScannerConnection.scanFile(this_, new String[] { filePath }, null,new MediaScannerConnection.OnScanCompletedListener() {
		                 public void onScanCompleted(String path, Uri uri) {
		                      Log.i(TAG,"#download #file #gallery Scanned " + path + ":" + uri);
		                 }
		            });
				}
				@Override
				public void onFailure() { }
			};
			
			ImageView toAnim;
			// With the full image loaded and no network, the shown drawable is saved directly, and
			// the callback and notification are fired by hand. Otherwise the original URL is
			// downloaded. The animated view matches the source used.
			if ($(image.getDrawable()) && !InternetAccessManager.isNetworkAvailable(this_)) {
				//save from full image
				toAnim = image;
				CommonAuxiliary.saveBitmapToFile(CommonAuxiliary.drawableToBitmap(image.getDrawable()), filePath);
				//add to my files
				callback.onSuccess(new File(filePath)); 
				//show notification
				EZNotification notif = Utils.getNotification(this_, description, MyDownloadsActivity_.class);
				notif.show(this_);
				Utils.setSuccessNotif(this_, notif);
			} else {
				//try to download from net
				toAnim = thumbnail;
				Utils.downloadFile(this_, this_.item.value, filePath, description, callback, MyDownloadsActivity_.class);
			}
			//animation
			animateDownlaod(toAnim);
		}
		
	}
	
	@Click void moreButtonClicked() {
		// The panel toggles only while the more button is visible.
		if (moreButton.getVisibility() == View.VISIBLE) {
			Log.i(TAG, "moreButton");
			CommonAuxiliary.toggleVisibleGone(moreOptions);
		}
	}
	
	@Click void auxMoreLoading() {
		moreButtonClicked();
	}
	
	/**
	 * Counts share requests whose download is still pending. Cancelling the dialog lowers it, so a
	 * late download does not open the chooser.
	 */
	private int pendingShares = 0;  
	@Click void share() {
		pendingShares++;
		moreOptions.setVisibility(View.GONE);
		// Every share downloads to the same temporary file path.
		String filePath = Utils.getDefaultDownloadFolder(".tmp.png");
		View v = View.inflate(this_, R.layout.loading_dialog, null);
		EZProgressButton b = (EZProgressButton) v.findViewById(R.id.buttonCP);
		b.setState(EZProgressButton.STATE.LOADING);
		final AlertDialog message = 
			new AlertDialog.Builder(this_)
			  .setTitle(R.string.share)
			  .setView(v)
			  .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingShares--;
				}
			}).create();
		message.setCancelable(true);
		message.show();
		if ($(item)) {
			Utils.downloadFile(this_, item.value, filePath, null, new ProgressCallback() {
				@Override
				public void onSuccess(File f) {
					// The chooser opens only if this share is still pending and its dialog is
					// still showing.
					if (pendingShares > 0 && message.isShowing()) {
						pendingShares--;
						//share file activity
						android.content.Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						if ($(item.description))intent.putExtra(android.content.Intent.EXTRA_SUBJECT, item.description);
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
						// setType replaces the earlier type, so the shared intent carries
						// image/jpeg.
						intent.setType("image/jpeg");
						startActivity_(Intent.createChooser(intent, this_.getString(R.string.share)));
						message.dismiss();
					}
				}
				@Override public void onProgressUpdate(int progress) {}
				// The counter drops only while the dialog shows, because cancelling it already
				// lowered the count.
				@Override public void onFailure() { if (message.isShowing()) pendingShares--; message.dismiss(); }
			}, null);
		}
	}
	
	/**
	 * After confirmation it sends the removal, sets result code 111 and finishes without waiting
	 * for the reply. The toasts come from the callback.
	 */
	@Click void removeThisGuidemark() {
		if ($(item)) {
			moreOptions.setVisibility(View.GONE);
			final AlertDialog message = 
				new AlertDialog.Builder(this_)
				  .setMessage(R.string.are_you_sure_you_want_to_remove_this_item_)
				  .setTitle(R.string.deleting_)
				  .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							moreOptions.setVisibility(View.GONE);
							WSGuidemarks.removeGuideMark(LoginAux.getLoginService(this_), item.id, new SimpleCommunicationListener() {
								@Override
								public void onSuccess(Object result) {
									super.onSuccess(result);
									Toast.makeText(this_, R.string.removed_, Toast.LENGTH_LONG).show(); 
								}
								@Override
								public void onUnableToConnect() {
									onFailure();
								}
								@Override
								public void onFailure() {
									super.onFailure();
									Toast.makeText(this_, R.string.problem_deleting_this_item_try_again_later, Toast.LENGTH_LONG).show();
								}
							});
							setResult(111);
							finish();
						}
				  }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//nothing
						}
				  }).create();
			message.setCancelable(true);
			message.show();
		}
	}
	
	@Click void complaint() {
		if ($(item)) {
			moreOptions.setVisibility(View.GONE);
			final EditText input = new EditText(this);
			final AlertDialog message = 
				new AlertDialog.Builder(this_)
				  .setMessage(R.string.report_message)
				  .setTitle(R.string.report_title)
				  .setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The report text is the user's input, then " ---> " and their user
							// id, for example "spam ---> 17".
							String message = input.getText()+" ---> "+LoginAux.getLoginService(this_).getUserId();
							WSComplaint.complaint(this_, TYPE.TIMELINE_IMAGE, item.id, message, null);
							Toast.makeText(this_, R.string.reported_this_item_will_be_reviewed_soon, Toast.LENGTH_LONG).show();
						}
				  }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//nothing
						}
				  }).setView(input).create();
			message.setCancelable(true);
			message.show();
		}
	}
	
	/**
	 * Copies the source view into a bitmap overlay that fades out and shrinks to 20% over 600 ms,
	 * pivoting at the top-left corner on Honeycomb and later. The overlay is cleared when the
	 * animation ends.
	 */
	@SuppressLint("NewApi") private void animateDownlaod(ImageView toAnim) {
		ImageView iv = new ImageView(this_);
		iv.setImageBitmap(CommonAuxiliary.getBitmapFromView(toAnim)); 
		animationContainer.removeAllViews();
		animationContainer.addView(iv);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			iv.setPivotX(0);
			iv.setPivotY(0);
		}
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(iv, "alpha", 1f, 0f);
        ObjectAnimator anim4= ObjectAnimator.ofFloat(iv, "scaleX", 1f, 0.2f);
        ObjectAnimator anim5 = ObjectAnimator.ofFloat(iv, "scaleY", 1f, 0.2f);
        // 500*1+100 gives 600 ms, shared by all three animators.
        anim3.setDuration(500*1+100);
	    anim4.setDuration(500*1+100);
	    anim5.setDuration(500*1+100);
		AnimatorSet set = new AnimatorSet();
		set.playTogether(anim3, anim4, anim5);
		set.addListener(new Animator.AnimatorListener() {
			@Override public void onAnimationStart(Animator arg0) { animationContainer.setVisibility(View.VISIBLE); }
			@Override public void onAnimationRepeat(Animator arg0) { }
			@Override public void onAnimationEnd(Animator arg0) {
				animationContainer.removeAllViews(); 
				animationContainer.setVisibility(View.GONE);
			}
			@Override public void onAnimationCancel(Animator arg0) { }
		});
		set.start();
	}
	
	/**
	 * Public with a View parameter, the signature of a click handler; the panel closes after the
	 * download starts.
	 */
	public void download(View v) {
		_downloadImage();
		moreOptions.setVisibility(View.GONE);
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open options panel and only then leaves the screen.
		if (isVisible(moreOptions)) moreOptions.setVisibility(View.GONE);
		else super.onBackPressed();
	}
	
	@Override
	protected void onInternetOn() {
		super.onInternetOn();
		isInternetOn = true;
		// Connection restored: the more button and comments come back, but liking returns only
		// once the like status is known.
		moreButton.setVisibility(View.VISIBLE);
		commentsButton.setAlpha(1f);
		if (likeEnabled) {
			likeButton.setAlpha(1f);	//only if my like status already recovered
		}
	}
	
	@Override 
	protected void onInternetOff() {
		super.onInternetOff();
		isInternetOn = false;
		// Without a connection, comments and liking are dimmed.
		commentsButton.setAlpha(0.3f);
		likeButton.setAlpha(0.3f);
	}
	
	/**
	 * Local like state, flipped before the server answers and flipped back by _undoLike if the
	 * request fails.
	 */
	private boolean iLiked = false;
	/**
	 * Any reply re-enables liking. After a failure or no connection, the optimistic like change
	 * is undone first.
	 */
	private CommunicationListener likeUnlikeListener = new CommunicationListener() {
		@Override public void onUnableToConnect() { onFailure(); }
		@Override
		public void onSuccess(Object result) {
			likeButton.setAlpha(1f);
			likeEnabled = true;
		}
		@Override public void onFailure() { _undoLike(); }
		@Override public void onCommunicationStarted() { }
	};
	/**
	 * Reverses the optimistic toggle on the UI thread. If a like fails, iLiked goes back to false,
	 * and numberOfNewLikes and item.numLikes each drop by one. It then refreshes the count,
	 * animation and result, and re-enables liking.
	 */
	private void _undoLike() {
		runOnUiThread(new Runnable() { @Override public void run() {
			iLiked = !iLiked;
			if (iLiked) { numberOfNewLikes++; item.numLikes++; }
			else { numberOfNewLikes--; item.numLikes--; }
			intentResult.putExtra("BUNDLE_NUMBER_NEW_LIKES", numberOfNewLikes);
			setResult(RESULT_OK, intentResult);
			updateLikeCount();
			_likeToggleUI();
			likeEnabled = true;
			if (isInternetOn) likeButton.setAlpha(1f);
		}});
	}
	@Click void likeButton() {
		if ($(item) && likeEnabled) {
			// The button stays disabled until likeUnlikeListener reports back, which stops a
			// second toggle from being sent while one is pending.
			likeEnabled = false;
			likeButton.setAlpha(0.3f);
			// The request uses the state before the flip: when not yet liked it adds a like,
			// otherwise it removes one.
			if (!iLiked) 
				WSGuidemarks.addLikeForGuidemark(item.id, LoginAux.getLoginService(this_), likeUnlikeListener);
			else 
				WSGuidemarks.removeLikeForGuidemark(item.id, LoginAux.getLoginService(this_), likeUnlikeListener);
			// Optimistic update. On an unliked item with 5 likes, a tap sets iLiked true,
			// numberOfNewLikes to 1 and numLikes to 6.
			iLiked = !iLiked;
			if (iLiked) numberOfNewLikes++;
			else numberOfNewLikes--;
			intentResult.putExtra("BUNDLE_NUMBER_NEW_LIKES", numberOfNewLikes);
			setResult(RESULT_OK, intentResult);
			Log.v(TAG, "setResult "+intentResult);
			if (iLiked) item.numLikes++;
			else item.numLikes--;
			updateLikeCount();
			_likeToggleUI();
		}
	}
	private void _likeToggleUI () {
		// Liking scales the overlay from 0 to 1 and unliking from 1 to 0, with an overshoot. When
		// the animation ends, the overlay is hidden if the item is unliked. A 50 ms vibration goes
		// with it.
		float startScale = iLiked ? 0f : 1f;
		float endScale = iLiked ? 1f : 0f;
		ObjectAnimator anim1 = ObjectAnimator.ofFloat(likedButtonImage, "scaleX", startScale, endScale);
		anim1.setInterpolator(new AnticipateOvershootInterpolator());
	    ObjectAnimator anim2 = ObjectAnimator.ofFloat(likedButtonImage, "scaleY", startScale, endScale);
	    anim2.setInterpolator(new AnticipateOvershootInterpolator());
	    AnimatorSet set = new AnimatorSet();
	    set.addListener(new Animator.AnimatorListener() {
			@Override public void onAnimationStart(Animator arg0) { likeButtonImage.setVisibility(View.VISIBLE); likedButtonImage.setVisibility(View.VISIBLE);}
			@Override public void onAnimationRepeat(Animator arg0) { }
			@Override public void onAnimationEnd(Animator arg0) { likedButtonImage.setVisibility(iLiked ? View.VISIBLE : View.GONE); }
			@Override public void onAnimationCancel(Animator arg0) { }
		});
	    set.playTogether(anim1, anim2);
	    set.start();
	    ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
	}
	private void updateLikeCount() {
		if ($(item)) {
			// The count text changes 250 ms after the tap, while the like animation plays.
			numLikes.postDelayed(new Runnable() {
				@Override public void run() {
					numLikes.setText(""+item.numLikes);
				}
			}, 250);
		}
	}
	
	@Click void commentsButtonClicked() {
		Intent intent = new Intent(this_, TimelineItemComments_.class);
		// If the thumbnail cannot become a bitmap, the exception is caught and the comments screen
		// opens without it.
		try { intent.putExtra(BUNDLE_THUMBNAIL, CommonAuxiliary.drawableToBitmap(thumbnail.getDrawable())); } catch (Exception ex) { ex.printStackTrace(); }
		intent.putExtra(BUNDLE_ITEM, item);
		startActivityForResultEZ(intent, REQUESTCODE_COMMENTS);
	}
	
	@Click void backButton() { finish(); }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Counts from a comments screen are added to both the shown total and the result extra.
		// Returns of 2 and then 3 new comments report 5.
		if (requestCode == REQUESTCODE_COMMENTS && resultCode == RESULT_OK && $(data)) {
			int numberNewComments = data.getIntExtra("NUMBER_NEW_COMMENTS", 0);
			Log.v(TAG, "new comments: "+numberNewComments);
			if ($(item)) {
				// item.numComments adds up across returns, and the result extra below adds up the
				// same way.
				item.numComments += numberNewComments;
				numComments.setText(""+item.numComments);
			}
			intentResult.putExtra("NUMBER_NEW_COMMENTS", intentResult.getIntExtra("NUMBER_NEW_COMMENTS", 0) + numberNewComments);
			setResult(RESULT_OK, intentResult);
		}
	}
	
	@Click void program_link() {
		Intent intent = new Intent(this_, TalkDetailsActivity_.class);
		// Opens the talk screen with the item's map point id as the talk id.
		intent.putExtra("BUNDLE_TALK_ID", item.mapPointID);
		startActivity(intent);
	}
}
