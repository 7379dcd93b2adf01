/*
 * Shows a user profile: a header with cover image, hexagonal face, name and username sits above a
 * pager of attribute, tag and installed-item pages. The user comes from the BUNDLE_USER extra or
 * is fetched for the logged-in user id. Attributes are always fetched for the logged-in user and
 * feed both the attribute list and the shared attrTags string. The tags page and onActivityResult
 * render attrTags through updateTagsList, which does nothing until the tags page exists. Picking a
 * picture shows it locally, returns its path as the activity result and uploads it on a background
 * thread that reports progress in a notification.
 */
package com.caldarel.conferences;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.widget.PullRefreshLayout;
import com.caldarel.access.LocalPersistence;
import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSUpload;
import com.caldarel.access.services.WSUser;
import com.caldarel.conferences.store.ItemAdapter;
import com.caldarel.conferences.store.StoreItemActivity;
import com.caldarel.conferences.store.StoreMainActivity;
import com.caldarel.conferences.visual.EZLoadingView;
import com.caldarel.conferences.visual.HexagonalImageView;
import com.caldarel.modules.notifications.EZNotification;
import com.caldarel.socket.WSService;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TitlePageIndicator;
import com.wefika.flowlayout.FlowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_profile_2)
public class Profile2Activity extends EZDrawerActivity {

	private static final String TAG = "Profile2Activity";
	/**
	 * Extra key for a serialized WSUser._Data read in init; when it yields no usable user, the
	 * user is fetched by the login user id instead.
	 */
	public static final String BUNDLE_USER = "BUNDLE_USER";
	/**
	 * Extra key under which the original path of a newly chosen picture is returned in the result
	 * intent.
	 */
	public static final String BUNDLE_PROFILE_PATH = "BUNDLE_PROFILE_PATH";
	/**
	 * Alias to the activity so anonymous and inner classes can pass it where `this` would name the
	 * inner object.
	 */
	private Profile2Activity context = this;
	/**
	 * Latest image from the chooser; the UI runnable reads it to build the result intent and the
	 * upload path.
	 */
	protected ChosenImage chosenImage;
	/**
	 * Once true, updateUserData no longer loads the server thumbnail, so a later user response
	 * cannot replace the locally chosen picture.
	 */
	private boolean profilePictureChanged = false;
	private ImageView cover;
	private HexagonalImageView hex_face;
	private TextView title;
	private TextView subtitle;
	private TitlePageIndicator pagerIndicator;
	private View backButton;
	@ViewById
	ViewGroup container;
	@ViewById
	ViewPager viewpager;
	/**
	 * Inflated at runtime and inserted at index 0 of container, so it sits before the pager.
	 */
	private View header;
	private _Adapter adapter;

	/**
	 * Result code set together with BUNDLE_PROFILE_PATH after a picture is chosen.
	 */
	public static final int RESULT_CODE_PROFILE_PIC_CHANCHED = 983;
	/**
	 * Stays null until the intent or the fetch supplies it; updateUserData and the password dialog
	 * check it before use.
	 */
	private WSUser._Data user;

	/**
	 * Single instance reused by pager page 0, so attributes that arrive before or after that page
	 * is built end up in the same list.
	 */
	private _UserAttributesAdapter userAttrAdater = new _UserAttributesAdapter();

	/**
	 * Assigned only when pager page 1 is instantiated; updateTagsList skips rendering while it is
	 * null.
	 */
	private FlowLayout tags_suggestions_layout;

	/**
	 * Runs after the injected views exist; login is checked first and setup stops if
	 * $CancelLifeCycle$ is then set. The header must be added before the pager indicator is bound
	 * to the pager.
	 */
	@AfterViews
	void init(){
		requireLogin(getString(R.string.session_expired));
		if($CancelLifeCycle$) return;

		user = (WSUser._Data)getIntent().getSerializableExtra(BUNDLE_USER);

		//header
		header = LayoutInflater.from(this).inflate(R.layout.profile_2_header, null);
		cover = (ImageView) header.findViewById(R.id.layout_header_image);
		hex_face = (HexagonalImageView) header.findViewById(R.id.hex_face);
		title = (TextView) header.findViewById(R.id.title);
		subtitle = (TextView) header.findViewById(R.id.subtitle);
		pagerIndicator = (TitlePageIndicator) header.findViewById(R.id.pagerIndicator);
		backButton = header.findViewById(R.id.backButton);
		backButton.setOnClickListener(backButtonClicked);
		//logout
		View logout = header.findViewById(R.id.logout);
		logout.setOnClickListener(logoutClicked);
		//edit
		View edit = header.findViewById(R.id.edit);
		edit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				chooseNewPicture(null);
			}
		});
		container.addView(header, 0);
		//viewpager
		adapter = new _Adapter();
		viewpager.setAdapter(adapter);
		// A limit of 4 exceeds the two or three pages, so every page stays alive once built.
		viewpager.setOffscreenPageLimit(4);
		pagerIndicator.setViewPager(viewpager);
		// Requested before the user data because the attributes are keyed by the login user id,
		// not by user.
		updateAttributes();
		if(CommonAuxiliary.$(user)){
			updateUserData();
		} else {
			// The callback may arrive off the UI thread, so the user assignment and view updates
			// are posted with runOnUiThread.
			WSUser.getUser_w_cache(this, LoginAux.getLoginService(this).getUserId(), new RestJsonCall.SimpleCommunicationListener(){

				@Override
				public void onSuccess(final Object success) {
					super.onSuccess(success);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							user = (WSUser._Data) success;
							updateUserData();
						}
					});
				}

				@Override
				public void onFailure() {
					super.onFailure();
					Log.e(TAG, "FAILURE on get user info");
					Toast.makeText(context, R.string.no_connection, Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onUnableToConnect() {
					super.onUnableToConnect();
					// Unable-to-connect is handled exactly like a failure: same log line and
					// toast.
					onFailure();
				}

			});

		}

	}

	/**
	 * A reused instance receiving a new intent re-runs the login check.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		requireLogin(getString(R.string.session_expired));
		if($CancelLifeCycle$) return;
	}


	@Override
	protected void onPause() {
		super.onPause();
		if($CancelLifeCycle$) return;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if($CancelLifeCycle$) return;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if($CancelLifeCycle$) return;
	}

	private void updateUserData(){
		LoginServiceImpl login = LoginAux.getLoginService(context);
		if(CommonAuxiliary.$(login) && CommonAuxiliary.$(user)){
			title.setText(user.firstName+" "+user.lastName);
			subtitle.setText("(@"+user.username+")");
			String urlpic = user.getThumbnail();
			// A fixed default image address replaces a thumbnail that fails the check.
			if(!CommonAuxiliary.$(urlpic)) urlpic="https://static.example/default_user";
			// Skipped after a local pick so the chosen picture stays on screen.
			if(!profilePictureChanged){
				// The cover loads a 200x200 center-cropped copy, while hex_face receives the same
				// address as a Uri.
				Picasso.with(this).load(urlpic).resize(200, 200).centerCrop()
				.into(cover, new com.squareup.picasso.Callback() {

					@Override
					public void onSuccess() {
					}

					@Override
					public void onError() {
						onSuccess();
					}
				});
				hex_face.setImage(Uri.parse(urlpic));
			}
		}
	}

	/**
	 * Reads attributes from the cached call and, on the UI thread, fills the list adapter and
	 * picks the first attribute whose type equals "tags" ignoring case and whose value is not
	 * null. For types "email","Tags" with Tags value "java,android", attrTags becomes
	 * "java,android"; with no match it becomes null and the tag chips already shown stay as they
	 * are.
	 */
	private void updateAttributes(){
		LoginServiceImpl login = LoginAux.getLoginService(context);
		WSUser.getUserAttributes_w_cache_only(context, login.getUserId(), new RestJsonCall.SimpleCommunicationListener(){
			@Override
			public void onSuccess(Object success) {
				super.onSuccess(success);
				final WSUser._UserAttributes[] response = (WSUser._UserAttributes[]) success;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						userAttrAdater.updateData(response);
						// UPDATE Tags List
						String tagsStr = null;
						for(WSUser._UserAttributes ua : response){
							// Entries with a null type are skipped before toLowerCase is called on
							// it.
							if(ua.type==null)continue; 
							if(ua.type.toLowerCase().equals("tags")){
								if(ua.value!=null){
									tagsStr = ua.value;
									break;
								}
							}
						}
						attrTags = tagsStr;
						updateTagsList();
					}
				});
			}
		});
	}



	/**
	 * Finishes the activity; the header back button uses the listener field of the same name
	 * instead.
	 */
	public void backButtonClicked(View v){
		finish();
	}

	/**
	 * Replaces the chooser listener for a single pick, restoring the default listener on both
	 * success and error, then calls post().
	 */
	public void chooseNewPicture(View v){
		mediaManager.overrideListener(new ImageChooserListener() {

			@Override
			public void onImageChosen(final ChosenImage image) {
				Log.v(TAG, "#profilePic imageChosen: "+image.getFilePathOriginal());
				chosenImage = image;
				// Restored before the UI work so later chooser events go to the default listener
				// again.
				mediaManager.setDefaultListener();
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Log.v(TAG, "#profilePic showing "+image.getFileThumbnail());
						// Set before the picture is shown so a pending user response in
						// updateUserData leaves it in place.
						profilePictureChanged = true;
						Picasso.with(context).load(new File(image.getFileThumbnail())).into(cover);
						hex_face.setImage(new File(image.getFileThumbnail()));
						
						// The result carries the original file path, not the thumbnail shown on
						// screen.
						Intent data = new Intent();
						data.putExtra(BUNDLE_PROFILE_PATH, chosenImage.getFilePathOriginal());
						setResult(RESULT_CODE_PROFILE_PIC_CHANCHED, data);
						
						// The upload uses the original file and runs on its own thread, started
						// from the UI runnable.
						new UploadProfilePictureThread(chosenImage.getFilePathOriginal()).start();
					}
				});
			}

			@Override
			public void onError(String reason) {
				Log.e(TAG, "Error loading image");
				mediaManager.setDefaultListener();
			}

		});
		post();
	}

	/**
	 * Uploads one picture path: on its own thread it shows a silent notification at progress 0,
	 * then calls WSUpload.userPhotoUpload with the login id and token. Each callback switches to
	 * the UI thread to change the shared notif.
	 */
	private class UploadProfilePictureThread extends Thread{
		private EZNotification notif;
		private String fpath;
		public UploadProfilePictureThread(String fpath){
			this.fpath = fpath;
		}
		public void run() {
			super.run();
			Log.v(TAG, "#profilePic #upload thread started");
			notif = new EZNotification(EZNotification.getNewNotificationID(), getString(R.string.syncronizing_), "", "", R.drawable.ez_top, null);
			notif.setSilent(true);
			notif.show(context);
			notif.updateTitle(getString(R.string.notif_upload_prof_pic));
			notif.updateText(getString(R.string.processing_image));
			notif.updateProgress(0, true);

			LoginServiceImpl login = LoginAux.getLoginService(context);
			WSUpload.userPhotoUpload(new File(fpath), login.getUserId(), login.getToken(), new RestJsonCall.SimpleCommunicationListener(){
				// With lastProgress 30, a report of 35 lies inside 20..40 and is skipped, while 45
				// lies outside, refreshes the notification and becomes the new lastProgress.
				private int lastProgress = -1;
				@Override
				public void onCommunicationStarted() {
					super.onCommunicationStarted();
					Log.v(TAG, "#profilePic #upload uploading started"+fpath);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The uploaded file is shown as the notification's large image once
							// communication starts.
							notif.setBigImageLocal(context, new File(fpath));							
						}
					});
				}

				@Override
				public void onSuccess(Object success) {
					super.onSuccess(success);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.v(TAG, "#profilePic #upload onSuccess"+fpath);
							// Success keeps the upload title and replaces only the text before
							// hiding the bar.
							notif.updateText(getString(R.string.complete));
							notif.hideProgressBar();
						}
					});
				}

				@Override
				public void onFailure() {
					super.onFailure();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.v(TAG, "#profilePic #upload onFailure");
							// Failure hides the bar and swaps both title and text for the retry
							// message.
							notif.hideProgressBar();
							notif.updateTitle(getString(R.string.problem_uploading_profile_picture));
							notif.updateText(getString(R.string.try_again_later));
						}
					});
				}

				public void updateProgress(final int progress) {
					super.updateProgress(progress);
					Log.v(TAG, "#profilePic #upload updateProgress "+progress);
					// only refresh the notification on steps larger than 10%
					if(!CommonAuxiliary.isBetween(lastProgress-10, progress, lastProgress+10)){
						Log.v(TAG, "update progress: "+progress);
						lastProgress = progress;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								notif.updateText(progress+"%");
								notif.updateProgress(progress, false);
							}
						});
					}
				};
			});
		};
	}

	/**
	 * Pager adapter whose page views are themselves the keys returned by instantiateItem.
	 */
	private class _Adapter extends PagerAdapter implements IconPagerAdapter {

		@Override
		public int getIconResId(int index) {
			return 0;
		}

		/**
		 * Parses R.string.fixed_map_id on each call, so it must hold an integer string or
		 * Integer.parseInt throws; a value above 0 gives two pages and drops the
		 * attended-conferences page, otherwise three.
		 */
		@Override
		public int getCount() {
			Integer fixed_map_id = Integer.parseInt(getString(R.string.fixed_map_id));
			return fixed_map_id>0?2:3;
		}

		@Override
		public boolean isViewFromObject(View view, Object arg1) {
			return view==arg1;
		}
		/**
		 * Returning POSITION_NONE makes the pager destroy and rebuild every page whenever
		 * notifyDataSetChanged is called on this adapter.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		} 

		@Override
		public CharSequence getPageTitle(int position) {
			// Positions other than 0, 1 and 2 get an empty title.
			String s = "";
			switch(position){
			case 0:
				s=getString(R.string.personal_info);
				break;
			case 1:
				s=getString(R.string.personal_tags);
				break;
			case 2:
				s=getString(R.string.attended_conferences);
				break;
			}
			return s;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager)container).removeView((View) object);
		}

		/**
		 * Builds the view for one position, adds it to the container and returns it as the page
		 * key.
		 */
		@Override
		public Object instantiateItem(final ViewGroup container, int position) {
			View v = null;
			switch(position){
			case 0:
				BaseAdapter thisAdapter = null;
				ListView lv = new ListView(context);
				v = lv;
				// The list is wrapped in a pull-to-refresh layout, which EZEmptyLayout then
				// receives.
				PullRefreshLayout pullRefreshLayout = new PullRefreshLayout(context);
				pullRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				pullRefreshLayout.addView(v);
				EZEmptyLayout emptyLayout = new EZEmptyLayout(context, pullRefreshLayout, EZLoadingView.STYLE.LIGHT);
				thisAdapter = userAttrAdater;

				v.setBackgroundColor(context.getResources().getColor(R.color.white));
				lv.setDividerHeight(0);
				// SET ADAPTER
				if(thisAdapter instanceof StoreMainActivity.ObservedAdapter){
					emptyLayout.setAdapter((StoreMainActivity.ObservedAdapter) thisAdapter);
				} else {
					Log.e(TAG, "Adater does not implement ObservedAdapter. EmptyLayout will not work.");
				}
				lv.setAdapter(thisAdapter);
				container.addView(v);
				break;
			case 1:
				//tags
				View tagsTab = View.inflate(context, R.layout.personal_tags_tab, null);
				v=tagsTab;
				tags_suggestions_layout = (FlowLayout) tagsTab.findViewById(R.id.tags_suggestions_layout);
				updateTagsList();
				// Tapping the tab opens AddProfileTagsActivity with the current comma-separated
				// tags; the edited value returns through onActivityResult.
				tagsTab.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(context, AddProfileTagsActivity.class);
						intent.putExtra("BUNDLE_TAGS", attrTags);
						startActivityForResult(intent, REQUESTCODE_PROFILE_TAGS);
					}
				});
				container.addView(tagsTab);
				break;
			case 2:
				lv = new ListView(context);
				pullRefreshLayout = new PullRefreshLayout(context);
				pullRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				pullRefreshLayout.addView(lv);
				emptyLayout = new EZEmptyLayout(context, pullRefreshLayout, EZLoadingView.STYLE.LIGHT);
				// The item adapter receives this pager adapter, the empty layout and the pager
				// indicator, and lists items of type INSTALLED.
				thisAdapter = new ItemAdapter(WSMap.TYPE.INSTALLED, this, emptyLayout, pagerIndicator, context);
				// Final copy so the click listener can read the adapter's items.
				final BaseAdapter auxAdapter = thisAdapter;
				lv.setDividerHeight(20);
				lv.setBackgroundColor(context.getResources().getColor(R.color.gray_brand));
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
						Intent intent = new Intent(context, StoreItemActivity.class);
						// The clicked item must be a WSMap._Data, since it is cast before being
						// put in the intent.
						intent.putExtra("BUNDLE_ITEM_DETAILS", (WSMap._Data)auxAdapter.getItem(position));
						startActivity(intent);
					}
				});
				// SET ADAPTER
				if(thisAdapter instanceof StoreMainActivity.ObservedAdapter){
					emptyLayout.setAdapter((StoreMainActivity.ObservedAdapter) thisAdapter);
				} else {
					Log.e(TAG, "Adater does not implement ObservedAdapter. EmptyLayout will not work.");
				}
				lv.setAdapter(thisAdapter);
				container.addView(lv);
				v=lv;
				break;
			}
			return v;
		}	    
	}

	/**
	 * Request code matched in onActivityResult for the tags editor.
	 */
	public static final int REQUESTCODE_PROFILE_TAGS = 984;
	/**
	 * Comma-separated tags; null means there is nothing to render.
	 */
	private String attrTags;

	private View.OnClickListener backButtonClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Profile2Activity.this.finish();
		}
	};

	/**
	 * Delegates to the static logout, which also opens the splash screen.
	 */
	private View.OnClickListener logoutClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			logout(context);
		}
	};


	/**
	 * Builds a dialog with current, new and confirmation password fields stacked vertically.
	 */
	public void changePasswordClicked(View view){

		LinearLayout v = new LinearLayout(context);
		v.setOrientation(LinearLayout.VERTICAL);


		final EditText currentP = new EditText(context);
		currentP.setHint(R.string.current_password);

		final EditText newP = new EditText(context);
		newP.setHint(R.string.new_password);

		final EditText newPC = new EditText(context);
		newPC.setHint(R.string.confirm_new_password);


		// Combining the text class with the password variation masks what is typed.
		currentP.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		newP.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		newPC.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

		v.addView(currentP);
		v.addView(newP);
		v.addView(newPC);

		new AlertDialog.Builder(context).setTitle(R.string.password_change).setView(v)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				if(CommonAuxiliary.$(user)){
					// Appending to "" turns each Editable into a String; the new and confirmation
					// values must match exactly.
					if(!(""+newP.getText()).equals(""+newPC.getText())){
						showMessage(getString(R.string.passords_dont_match));
						return;
					} else if((""+newP.getText()).length()<=4){
						showMessage(getString(R.string.password_short));
						return;
					} else {
						Toast.makeText(context, R.string.wait_, Toast.LENGTH_LONG).show();
						WSUser.setNewPassword(user.username, ""+currentP.getText(), ""+newP.getText(), new RestJsonCall.SimpleCommunicationListener(){
							@Override
							public void onSuccess(Object success) {
								super.onSuccess(success);
								final WSUser._Data_resetpassword res = (WSUser._Data_resetpassword) success;
								String message = getString(R.string.password_changed);
								// Response code 0 shows the localized success text; any other code
								// shows the server's message.
								if(res.code!=0) message = res.message;
								showMessage(message);
							}
							@Override
							public void onFailure() {
								super.onFailure();
								showMessage(getString(R.string.error_during_action_try_again_later_));
							}
							@Override
							public void onUnableToConnect() {
								super.onUnableToConnect();
								onFailure();
							}
						});
					}
				} else {
					// Reached when user fails the check, so no request is sent.
					Toast.makeText(context, R.string.error_during_action_try_again_later_, Toast.LENGTH_SHORT).show();
				}
			}
		}).create().show();
	}

	/**
	 * Shows a message dialog whose OK button only lets the dialog close.
	 */
	private void showMessage(String message){
		new AlertDialog.Builder(context).setMessage(message)
		.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		}).create().show();
	}

	/**
	 * Static so any Context can log out: clears the login through LoginAux, binds WSService to
	 * reach its binder, force-closes its socket and unbinds. Binding is asynchronous, so
	 * WSService.stop is called right after bindService returns, which can be before
	 * onServiceConnected runs.
	 */
	public static void logoutBasic(final Context context) {
		Log.v(TAG, "#logout clicked");
		LoginAux.logout(context);
		Intent wsservice = new Intent(context, WSService.class);
		Log.v(TAG, "#logout binding service");
		context.bindService(wsservice, new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.v(TAG, "#logout onServiceConnected");
				WSService._Binder binder = (WSService._Binder) service;
				WSService myService = binder.getService();
				myService.forceCloseSocket();
				context.unbindService(this);
			}
		}, Context.BIND_AUTO_CREATE);
		Log.v(TAG, "#logout stoping service");
		WSService.stop(context);	
	}

	/**
	 * NEW_TASK with CLEAR_TASK clears the existing task so the splash screen becomes its root;
	 * NEW_TASK also allows the start from a Context that is not an Activity.
	 */
	public static void logout(final Context context) {
		logoutBasic(context);
		Log.v(TAG, "#logout opening splash screen");
		Intent intent = new Intent(context, SplashScreenActivity_.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
		Log.v(TAG, "#logout done");
	}

	/**
	 * List adapter over the attribute array that also reports the item count to registered
	 * listeners after each data change, which is how the empty layout learns about it.
	 */
	private class _UserAttributesAdapter extends BaseAdapter implements StoreMainActivity.ObservedAdapter{

		/**
		 * Starts as an empty array so getCount returns 0 before any data arrives.
		 */
		private WSUser._UserAttributes[] attr = new WSUser._UserAttributes[0];

		public _UserAttributesAdapter(){

		}

		/**
		 * Keeps the given array reference; it must not be null because getCount reads its length.
		 */
		public void updateData(WSUser._UserAttributes[] attr){
			this.attr = attr;
			this.notifyDataSetChanged();
		}


		@Override
		public int getCount() {
			return attr.length;
		}

		@Override
		public WSUser._UserAttributes getItem(int position) {
			return attr[position];
		}

		/**
		 * Uses the attribute's own id as the item id.
		 */
		@Override
		public long getItemId(int position) {
			return getItem(position).id;
		}

		/**
		 * Inflates a fresh row for each call without reusing convertView. Items whose type is
		 * missing or empty become a blank View. The five known types get a label and icon; other
		 * types keep an empty label and icon resource 0.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = null;
			final WSUser._UserAttributes item = getItem(position);
			String key = "";
			getString(R.string.need_to_add);
			int logoResId=0;
			if(CommonAuxiliary.$(item) && CommonAuxiliary.$(item.type) && item.type.length()>0){
				final String value = item.value;
				final WSMap.ATTR_TYPE type = WSMap.ATTR_TYPE.parse(item.type);
				if(CommonAuxiliary.$(type)){
					switch(type){
					case EMAIL:
						key = getString(R.string.attr_email);
						logoResId = R.drawable.attr_email;
						break;
					case PHONE1:
						key = getString(R.string.attr_phone1);
						logoResId = R.drawable.attr_workphone;
						break;
					case PHONE2:
						key = getString(R.string.attr_phone2);
						logoResId = R.drawable.attr_phone;
						break;
					case SITE:
						key = getString(R.string.attr_website);
						logoResId = R.drawable.attr_website;
						break;
					case COMPANY:
						key = getString(R.string.attr_company);
						logoResId = R.drawable.attr_company;
						break;
					}
				}
				final int logoResId_aux = logoResId;
				final String thisKey = key;

				v = View.inflate(context, R.layout.user_attributes_item, null);
				final ImageView icon = (ImageView)v.findViewById(R.id.attr_image);
				icon.setImageResource(logoResId);
				final TextView title = (TextView)v.findViewById(R.id.attr_title);
				title.setText(thisKey);
				final TextView valueTV = (TextView)v.findViewById(R.id.attr_value);
				valueTV.setText(value);
				valueTV.setBackgroundResource(R.drawable.transparent);
				valueTV.setEnabled(false);
				// Rows alternate backgrounds: even positions white, odd positions white_grayed.
				v.setBackgroundColor(getResources().getColor(position%2==0?R.color.white:R.color.white_grayed));
				v.setOnClickListener(new View.OnClickListener() {
					String oldValue = "";
					@Override
					public void onClick(View v) {
						final View view = View.inflate(context, R.layout.activity_edit_attr, null);
						TextView title = (TextView)view.findViewById(R.id.title);
						final EditText newValueET = (EditText)view.findViewById(R.id.newValue);
						ImageView icon = (ImageView)view.findViewById(R.id.icon);
						title.setText(thisKey);
						// The current value is read from the array at tap time, and the "need to
						// add" placeholder shows as an empty field.
						oldValue = getItem(position).value;
						if("need to add".equals(oldValue)) oldValue = null;
						icon.setImageResource(logoResId_aux);
						newValueET.setText(oldValue);
						new AlertDialog.Builder(context)
						.setView(view)
						.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								String newValue = newValueET.getText().toString();
								// Saves only when the text differs from the shown value; a cleared
								// field is stored as "need to add", so old value "x" with an empty
								// field becomes "need to add".
								if(newValue!=null && !newValue.equals(oldValue) && CommonAuxiliary.$(type)){
									if(!CommonAuxiliary.$(newValue) || newValue.length()<=0){
										newValue = "need to add";
									}
									LoginServiceImpl login = LoginAux.getLoginService(context);
									// The update is sent with no listener, the persisted attribute
									// list for this user is cleared, and the local entry is
									// changed so the row updates at once.
									WSUser.updateAttribute(login.getUserId(), login.getToken(), type.s(), newValue, null);
									LocalPersistence.clear_getUserAttributes(context, login.getUserId());
									attr[position].value = newValue;
									notifyDataSetChanged();
								}
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
					}
				});
			} else {
				v = new View(context);
			}
			return v;
		}

		/**
		 * After the normal adapter notification, each registered listener receives the current
		 * count.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			for(StoreMainActivity.OnDataChangedListener l : callbacks){
				l.onDataChanged(getCount());
			}
		}

		//compatible to adapter

		private List<StoreMainActivity.OnDataChangedListener> callbacks = new ArrayList<StoreMainActivity.OnDataChangedListener>();

		/**
		 * Listeners are kept in order and not de-duplicated, so one added twice is notified twice.
		 */
		@Override
		public void addOnDataChangedLister(StoreMainActivity.OnDataChangedListener listener) {
			if(CommonAuxiliary.$(listener))
				callbacks.add(listener);
		}

	}

	/**
	 * Needs both the chip layout and attrTags. The string is split on commas, old chips are
	 * removed and one chip is added per piece. "java,android" gives chips "java" and "android";
	 * pieces are not trimmed, so "a, b" gives " b"; "" gives one empty chip, and a trailing comma
	 * adds no chip.
	 */
	private void updateTagsList(){
		Log.v(TAG, "updateTagsList: "+attrTags);
		if(tags_suggestions_layout != null && attrTags != null){
			String[] tags = attrTags.split(",");
			tags_suggestions_layout.removeAllViews();
			for(String tag : tags){
				View tagView = View.inflate(context, R.layout.tag_suggestion_token, null);
				TextView name = (TextView) tagView.findViewById(R.id.name);
				name.setText(tag);
				tagView.setLayoutParams(new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT));
				tags_suggestions_layout.addView(tagView);
			}
		}
	}

	/**
	 * Only a tags-editor result with RESULTCODE_EDITTED and non-null data is used; its
	 * INTENT_DATA_NEW_TAGS value replaces attrTags and the chips are redrawn, while the attribute
	 * list is left unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v(TAG, "onActivityResult: requestCode="+requestCode+" resultCode="+resultCode+ " data="+data);
		switch(requestCode){
		case REQUESTCODE_PROFILE_TAGS:
			if(resultCode == AddProfileTagsActivity.RESULTCODE_EDITTED && data!=null){
				attrTags = data.getStringExtra("INTENT_DATA_NEW_TAGS");
				Log.v(TAG, "attrTags="+attrTags);
				updateTagsList();
			}
			break;
		}
	}
}
