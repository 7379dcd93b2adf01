/*
 * Shows a user's profile in a parallax scroll view: a header with name, photo and contact
 * attributes, plus counts of installed conferences, downloaded files and administered maps, and
 * lets the user edit and save it. onCreate takes the user from the intent or requests the
 * logged-in user, then updateUserData fills the header, while updateNumbers and updateAttributes
 * fill the counts and fields asynchronously, each posting view changes through runOnUiThread. Edit
 * mode is simply the visibility of editContainer, flipped by editProfile. saveProfile sends every
 * attribute field to the server, starts FixImageRotationThread to fix and upload a newly chosen
 * photo, and closes the screen. The formEditted and profilePictureChanged flags and chosenImage
 * are shared state that onBackPressed, updateUserData and the upload thread read.
 */
package com.caldarel.conferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caldarel.access.LocalPersistence;
import com.caldarel.access.RestJsonCall;
import com.caldarel.access.database.FilesDataSource;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSStore;
import com.caldarel.access.services.WSUpload;
import com.caldarel.access.services.WSUser;
import com.caldarel.conferences.store.ManagedMapsActivity;
import com.caldarel.conferences.store.MyMapsActivity;
import com.caldarel.conferences.visual.HexagonalImageView;
import com.caldarel.modules.notifications.EZNotification;
import com.caldarel.socket.WSService;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.access.InternetAccessManager;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.obtedor.parallaxlistview.ParallaxScollView;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ProfileActivity extends EZDrawerActivity {

	private final static String TAG="ProfileActivity";

	/**
	 * Intent extra holding a serializable WSUser._Data; when it passes the check in onCreate, no
	 * fetch is made.
	 */
	public final static String BUNDLE_USER="BUNDLE_USER";
	/**
	 * Key of the result intent extra carrying the original path of a newly chosen photo, set by
	 * saveProfile together with RESULT_CODE_PROFILE_PIC_CHANCHED.
	 */
	public final static String BUNDLE_PROFILE_PATH="BUNDLE_PROFILE_PATH";

	/**
	 * Lets the anonymous listeners and runnables below reach the activity without a qualified
	 * this.
	 */
	private ProfileActivity context=this;

	/**
	 * Profile being shown; null until the intent extra or the cached fetch supplies it.
	 * updateUserData and the password dialog test it before use.
	 */
	private WSUser._Data user;

	private ImageView cover;
	private ImageView map;
	private TextView numDownloads;
	private TextView numContacts;

	private TextView numInstalled;
	private TextView numAdmining;
	private View adminBar;

	private HexagonalImageView hex_face;
	private View headerInfoContainer;
	private View editContainer;
	private EditText first_name_edit;
	private EditText last_name_edit;

	private View saveEdit;
	private View edit;

	private EditText email_edit;
	private TextView site_edit;


	private TextView phone1_edit;
	private TextView phone2_edit;

	private TextView company_edit;


	private Button saveButton;
	private View chatContactsButton;


	private TextView title;
	private TextView title2;
	private TextView subtitle;

	private ViewGroup attributes;
	private View attr_has_email;
	private View attr_has_phone1;
	private View attr_has_site;
	private View edit_attributes_container;
	private View not_edit_container;

	/**
	 * Set by chooseNewPicture; saveProfile and FixImageRotationThread read its original file path,
	 * so it is only used while profilePictureChanged is true.
	 */
	private ChosenImage chosenImage;

	ParallaxScollView parallaxscollview;
	ViewGroup container;

	private View header;

	private WSUser._UserAttributes[] userAttributes;

	/**
	 * Shared by FixImageRotationThread and its upload callbacks, which update the same
	 * notification as the upload advances.
	 */
	private EZNotification notif;

	/**
	 * Raised by the text watcher and cleared at the end of updateUserData; onBackPressed uses it
	 * to decide whether leaving edit mode needs a confirmation dialog.
	 */
	private boolean formEditted=false;
	/**
	 * Attached in onCreate to the email, first name, site, both phone and company fields; only
	 * onTextChanged does anything.
	 */
	private final TextWatcher ETtextWatcher = new TextWatcher()  {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Log.i(TAG, "onTextChanged");
			formEditted=true;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * True once a new photo has been picked; it stops updateUserData from replacing the preview
	 * with the server photo, and it is cleared whenever edit mode is left.
	 */
	private boolean profilePictureChanged=false;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		// getSerializableExtra returns null when the extra is absent, which leads to the fetch
		// branch below.
		user=(WSUser._Data)getIntent().getSerializableExtra(BUNDLE_USER);

		//views
		parallaxscollview=(ParallaxScollView)findViewById(R.id.parallaxscollview);
		map=(ImageView)findViewById(R.id.map);
		container=(ViewGroup)findViewById(R.id.container);

		numContacts=(TextView)findViewById(R.id.numContacts);
		numInstalled=(TextView)findViewById(R.id.numInstalled);
		numAdmining=(TextView)findViewById(R.id.numAdmining);



		edit_attributes_container=findViewById(R.id.edit_attributes_container);
		not_edit_container=findViewById(R.id.not_edit_container);

		email_edit=(EditText)findViewById(R.id.email_edit);
		site_edit=(TextView)findViewById(R.id.site_edit);
		phone1_edit=(TextView)findViewById(R.id.phone1_edit);
		phone2_edit=(TextView)findViewById(R.id.phone2_edit);
		company_edit=(TextView)findViewById(R.id.company_edit);

		saveButton=(Button)findViewById(R.id.saveButton);

		numDownloads=(TextView)findViewById(R.id.numDownloads);
		chatContactsButton=findViewById(R.id.chatContactsButton);

		adminBar=findViewById(R.id.adminBar);

		//the header is inflated separately from "activity_profile" and added to the container
		header=LayoutInflater.from(this).inflate(R.layout.profile_header, null);

		cover=(ImageView)header.findViewById(R.id.layout_header_image);
		title=(TextView)header.findViewById(R.id.title);
		title2=(TextView)header.findViewById(R.id.title2);
		first_name_edit=(EditText)header.findViewById(R.id.first_name_edit);
		last_name_edit=(EditText)header.findViewById(R.id.last_name_edit);
		subtitle=(TextView)header.findViewById(R.id.subtitle);

		hex_face=(HexagonalImageView)header.findViewById(R.id.hex_face);
		editContainer=header.findViewById(R.id.editContainer);
		headerInfoContainer=header.findViewById(R.id.headerInfoContainer);

		saveEdit=header.findViewById(R.id.saveEdit);
		edit=header.findViewById(R.id.edit);

		attr_has_email=header.findViewById(R.id.attr_has_email);
		attr_has_phone1=header.findViewById(R.id.attr_has_phone1);
		attr_has_site=header.findViewById(R.id.attr_has_site);
		attributes=(ViewGroup)header.findViewById(R.id.attributes);

		//hidden until the user data is loaded
		header.setVisibility(View.INVISIBLE);

		// A tap anywhere on the header triggers whatever click handling the edit view has.
		header.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				edit.performClick();
			}
		});


		//load parallax scrollview
		parallaxscollview.setParallaxImageView(cover);
		// Parallax stays off until the cover photo has loaded or failed; a delayed runnable then
		// sets the bounds and turns it on.
		parallaxscollview.setEnabledParallax(false);


		container.addView(header,0);


		//retrieve user from the cache
		if(CommonAuxiliary.$(user)){
			updateUserData();
		}else{
			WSUser.getUser_w_cache(this, LoginAux.getLoginService(this).getUserId(), new RestJsonCall.SimpleCommunicationListener(){
				@Override
				public void onSuccess(Object response) {
					super.onSuccess(response);
					// The view updates are posted to the UI thread, since views must only be
					// touched there.
					runOnUiThread(new Runnable() {
						public void run() {
							//UI updates
							user=(WSUser._Data)response;
							updateUserData();
						}
					});
				}


				// On failure the header stays hidden, but parallax is still enabled one second
				// later so the scroll view behaves as it does after a normal load.
				public void onFailure() {
					super.onFailure();
					new Handler().postDelayed(new Runnable() {
						public void run() {
							try{
								parallaxscollview.setViewsBounds(2);
								parallaxscollview.setEnabledParallax(true);

							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}, 1000);

				};


				// An unreachable server is handled exactly like a failure.
				public void onUnableToConnect() {
					super.onUnableToConnect();
					onFailure();
				};

			});}



		// These run whichever way the user was obtained, and they use the login service's user id,
		// not the user field.
		updateNumbers();
		updateAttributes();

		email_edit.addTextChangedListener(ETtextWatcher);
		first_name_edit.addTextChangedListener(ETtextWatcher);
		site_edit.addTextChangedListener(ETtextWatcher);
		phone1_edit.addTextChangedListener(ETtextWatcher);
		phone2_edit.addTextChangedListener(ETtextWatcher);
		company_edit.addTextChangedListener(ETtextWatcher);
	}


	@Override
	protected void onInternetOff() {
		super.onInternetOff();
		// The chat button is greyed out and disabled while offline; onInternetOn restores the
		// green colour and enables it again.
		chatContactsButton.setBackgroundColor(getResources().getColor(R.color.gray));
		chatContactsButton.setEnabled(false);
	}

	@Override
	protected void onInternetOn() {
		super.onInternetOn();
		chatContactsButton.setBackgroundColor(getResources().getColor(R.color.green));
		chatContactsButton.setEnabled(true);
	}


	/**
	 * Reads the logged-in user's attributes from the cache only. Each one with a non-empty value
	 * is mapped by WSMap.ATTR_TYPE.parse to a single field; unknown types are skipped.
	 */
	private void updateAttributes() {
		final LoginServiceImpl login=LoginAux.getLoginService(context);

		WSUser.getUserAttributes_w_cache_only(context, login.getUserId(), new RestJsonCall.SimpleCommunicationListener(){
			@Override
			public void onSuccess(Object response) {
				super.onSuccess(response);
				userAttributes=(WSUser._UserAttributes[])response;
				Log.v(TAG, "attributes: "+Arrays.toString(userAttributes));

				runOnUiThread(new Runnable(){

					public void run() {
						for(WSUser._UserAttributes att : userAttributes){
							// "need to add" is the value saveProfile writes for blank fields, so
							// here it counts as empty and leaves the field and its indicator
							// untouched.
							if(CommonAuxiliary.$(att) && CommonAuxiliary.$(att.value) && att.value.length()>0 && !"need to add".equals(att.value)){
								WSMap.ATTR_TYPE type=WSMap.ATTR_TYPE.parse(att.type);
								if(CommonAuxiliary.$(type)){
									switch (type) {
									case EMAIL:
										email_edit.setText(att.value);
										// A present attribute raises its header indicator to 0.95
										// alpha.
										attr_has_email.setAlpha((float) 0.95);
										break;
									case PHONE1:
										phone1_edit.setText(att.value);
										attr_has_phone1.setAlpha((float) 0.95);
										break;
									case PHONE2:
										phone2_edit.setText(att.value);
										// There is only the one phone indicator, so the second
										// phone number also lights attr_has_phone1.
										attr_has_phone1.setAlpha((float) 0.95);
										break;
									case SITE:
										site_edit.setText(att.value);
										attr_has_site.setAlpha((float) 0.95);
										break;
									case COMPANY:
										company_edit.setText(att.value);
										// Only the company attribute makes the subtitle visible.
										CommonAuxiliary.visible(subtitle);
										break;
									default:
										break;
									}
								}
							}
						}

					}

				});

			}

		});
	}


	/**
	 * Fills three counters from independent sources: bought conference maps over the network,
	 * downloaded files from the local database, and administered maps. Each result arrives on its
	 * own and updates only its own views.
	 */
	private void updateNumbers(){
		final LoginServiceImpl login=LoginAux.getLoginService(context);
		WSStore.getBoughtMapsOfCategory_w_cache(context, login, WSMap.CATEGORY.CONFERENCE,true, new RestJsonCall.SimpleCommunicationListener(){
			@Override
			public void onSuccess(Object response) {
				super.onSuccess(response);
				final WSMap._Data[] myConfs=(WSMap._Data[])response;

				// n sets both the installed counter and whether the static map is loaded or
				// hidden.
				final int n=myConfs.length;
				runOnUiThread(new Runnable(){

					public void run() {
						numInstalled.setText(""+n);
					}

				});

				if(n>0){
					// Only called when there is at least one conference, so the map image always
					// has at least one marker.
					final String url=getMapWithConferencesUrl(myConfs);
					Log.v(TAG, "my conferences map url: "+url);
					runOnUiThread(new Runnable(){
						public void run() {
							Picasso.with(context)
							.load(url)
							.into(map);
						}
					});
				}else{
					runOnUiThread(new Runnable(){
						public void run() {
							map.setVisibility(View.GONE);
						}
					});
				}
			}
		});

		//number of downloaded files
		Thread t=new Thread(new Runnable(){
			public void run() {
				FilesDataSource fds=null;
				try{
					fds=new FilesDataSource(context).open();
					final int numDown=fds.getDownloadedFilesCount(login.getUserId());
					runOnUiThread(new Runnable(){
						public void run() {
							numDownloads.setText(""+numDown);
						}
					});
				}finally{
					if(fds!=null)
						fds.close();
				}
			}
		});
		t.start();


		//number of "administered" maps
		WSMap.getMapsForUser_w_cache(context, login, WSMap.CATEGORY.CONFERENCE, false, new RestJsonCall.SimpleCommunicationListener(){
			@Override
			public void onSuccess(Object response) {
				super.onSuccess(response);
				final WSMap._Data[] res=(WSMap._Data[])response;
				// A response that fails the CommonAuxiliary check counts as zero administered
				// maps, which hides the admin bar.
				final int n=CommonAuxiliary.$(res)?res.length:0;
				runOnUiThread(new Runnable(){

					public void run() {
						if(n>0){
							numAdmining.setText(""+n);
							adminBar.setVisibility(View.VISIBLE);
						}else{
							adminBar.setVisibility(View.GONE);
						}
					}

				});

			}
		});

	}


	/**
	 * Builds a static map request with one red marker per conference. %7C is the URL encoding of
	 * '|', which separates the marker style from its coordinates. For example, a conference at
	 * latitude 45.1 and longitude 7.6 adds "&markers=color:red%7C45.1,7.6". An empty array gives a
	 * map with no markers.
	 */
	public static String getMapWithConferencesUrl(WSMap._Data[] myConfs) {
		String markers="";
		for(WSMap._Data conf : myConfs){
			markers+="&markers=color:red%7C"+conf.latitude+","+conf.longitude;
		}

		String url="http://maps.googleapis.com/maps/api/staticmap?size=600x300&maptype=roadmap"+markers;
		return url;
	}

	/**
	 * Copies the user's names and username into the header and the edit fields, then shows the
	 * header. It does nothing unless both the login service and user pass the check.
	 */
	private void updateUserData(){
		final LoginServiceImpl login=LoginAux.getLoginService(context);
		if(CommonAuxiliary.$(login) && CommonAuxiliary.$(user)){

			title.setText(user.firstName+" "+user.lastName);
			title2.setText(user.firstName+" "+user.lastName);
			first_name_edit.setText(user.firstName);
			last_name_edit.setText(user.lastName);
			subtitle.setText("(@"+user.username+")");

			// Reset after the setText calls above, because those programmatic changes fire the
			// text watcher too.
			formEditted=false;

			// While a newly chosen picture is being previewed, reloading here would replace it
			// with the server photo.
			if(!profilePictureChanged){
				Picasso.with(this)
				.load(user.getPhoto())
				.resize(200, 200)
				.centerCrop()
				.into(cover, new com.squareup.picasso.Callback(){
					// A failed load takes the success path, so parallax is enabled even when there
					// is no photo.
					public void onError() {
						onSuccess();
					}

					@Override
					public void onSuccess() {
						// Runs one second later; any exception from the scroll view is only
						// logged, which leaves parallax off.
						new Handler().postDelayed(new Runnable() {
							public void run() {

								try{
									//switch bounds of the parallax and enable it
									parallaxscollview.setViewsBounds(2);
									parallaxscollview.setEnabledParallax(true);
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						}, 1000);
					}
				});

				hex_face.setImage(Uri.parse(user.getThumbnail()));
			}

			header.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void logoutClicked(View v){
		LoginAux.logout(this);
		WSService.stop(this);
		Intent intent=new Intent(this,SplashScreenActivity_.class);
		// If the splash activity is already in the task, the activities above it are cleared and
		// the existing instance receives the intent instead of a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}


	public void installedMapsClicked(View v){
		startActivity(new Intent(this, MyMapsActivity.class));
	}


	public void createdMapsClicked(View v){
		startActivity(new Intent(this, ManagedMapsActivity.class));
	}

	public void myDownloadsClicked(View v){
		startActivity(new Intent(this, com.caldarel.conferences.MyDownloadsActivity_.class));
	}

	public void contactsClicked(View v){
		startActivity(new Intent(this, com.caldarel.conferences.ContactsActivity_.class));
	}





	/**
	 * Toggles edit mode. Entering it needs network access; leaving it does not. The three
	 * attribute indicators slide with an anticipate curve, and the views are switched 600 ms
	 * later, after the 400 ms animation has finished.
	 */
	public void editProfile(View v){

		if(!isEditingProfile() && !InternetAccessManager.isNetworkAvailable(context)){
			Toast.makeText(context, R.string.no_connection, Toast.LENGTH_SHORT).show();
			return;
		}

		// Entering slides the indicators from 0 to 200 pixels down; leaving slides them from 200
		// back to 0. setFillAfter keeps them at the end position.
		int startY=isEditingProfile()?200:0;
		int endY=isEditingProfile()?0:200;
		TranslateAnimation anim1=new TranslateAnimation(0, 0, startY, endY);
		anim1.setInterpolator(new AnticipateInterpolator());
		anim1.setDuration(400);
		anim1.setFillAfter(true);

		attr_has_email.startAnimation(anim1);
		attr_has_phone1.startAnimation(anim1);
		attr_has_site.startAnimation(anim1);

		new Handler().postDelayed(new Runnable() {
			public void run() {

				// Checked before the toggle, so this tests the mode being left: leaving edit mode
				// drops the preview flag, and updateUserData then reloads the server photo and
				// resets the fields and formEditted.
				if(isEditingProfile())
					profilePictureChanged=false;
				// editContainer is toggled too, and its new visibility is what isEditingProfile
				// reports afterwards.
				CommonAuxiliary.toggleVisibleGone(editContainer);
				CommonAuxiliary.toggleVisibleGone(headerInfoContainer);
				CommonAuxiliary.toggleVisibleGone(saveEdit);
				CommonAuxiliary.toggleVisibleGone(edit);
				CommonAuxiliary.toggleVisibleGone(attributes);
				CommonAuxiliary.toggleVisibleGone(edit_attributes_container);
				CommonAuxiliary.toggleVisibleGone(not_edit_container);
				updateUserData();
			}
		}, 600);
	}


	/**
	 * Sends the attributes, starts the photo work if needed, and closes the screen without waiting
	 * for any server reply. Without a connection it only shows a toast and stays in edit mode.
	 */
	public void saveProfile(View v){
		if(!InternetAccessManager.isNetworkAvailable(context)){
			Toast.makeText(context, R.string.no_connection, Toast.LENGTH_SHORT).show();
			return;
		}
		final String first_name=first_name_edit.getText().toString();
		final String last_name=last_name_edit.getText().toString();
		List<TextView> attr_edits=new LinkedList<TextView>();
		attr_edits.add(site_edit);
		attr_edits.add(company_edit);
		attr_edits.add(email_edit);
		attr_edits.add(phone1_edit);
		attr_edits.add(phone2_edit);

		//notify server of changes
		boolean sometingChanged=false;
		LoginServiceImpl login=LoginAux.getLoginService(context);
		for(TextView tv : attr_edits){
			// Each field's hint is used as the attribute type sent to the server, so these layout
			// hints must hold the type names.
			String type=tv.getHint().toString();
			String value=tv.getText().toString();

			if(CommonAuxiliary.$(type) && type.length()>0  &&  CommonAuxiliary.$(value)){

				if(CommonAuxiliary.$(value) && value.length()>0){
					//keep the entered value
				}else{
					//when the value is not set.. than we should set it to be "need to add"
					value="need to add";
				}
				// Every field with a non-empty hint is sent, changed or not. A blank value goes as
				// "need to add", which updateAttributes later ignores. No listener is passed, so
				// the result is not observed.
				WSUser.updateAttribute(login.getUserId(), login.getToken(), type, value, null);
				sometingChanged=true;
			}
		}
		// Once any update has been sent, this user's cached attributes are cleared.
		if(sometingChanged){
			Log.w(TAG, "some attribute was changed.. clearing cache");
			LocalPersistence.clear_getUserAttributes(context, login.getUserId());
		}


		// The rotation and upload continue on their own thread after finish. The result intent
		// gives the caller the original photo path under BUNDLE_PROFILE_PATH.
		if(profilePictureChanged){
			new FixImageRotationThread(chosenImage.getFilePathOriginal()).start();

			Intent data=new Intent();
			data.putExtra(BUNDLE_PROFILE_PATH, chosenImage.getFilePathOriginal());
			setResult(ProfileActivity.RESULT_CODE_PROFILE_PIC_CHANCHED, data);
		}

		CommonAuxiliary.gone(edit);

		CommonAuxiliary.hideKeyboard(this);
		Toast.makeText(context, R.string.synchronizing, Toast.LENGTH_SHORT).show();
		// Closes right away; the toast stands in for any confirmation from the server.
		finish();

	}


	/**
	 * Temporarily replaces the media manager's listener so the next chosen image comes back here.
	 * Both callbacks restore the default listener, so later choices elsewhere are not routed to
	 * this screen.
	 */
	public void chooseNewPicture(View v){
		mediaManager.overrideListener(new ImageChooserListener() {
			public void onImageChosen(final ChosenImage image) {
				context.chosenImage=image;
				mediaManager.setDefaultListener();

				runOnUiThread(new Runnable(){
					public void run() {
						Log.v(TAG, "showing "+image.getFilePathOriginal());
						// The flag is set before the preview loads so updateUserData won't
						// overwrite it. The small thumbnail is shown, while the original path is
						// kept for the upload.
						profilePictureChanged=true;
						Picasso.with(context)
						.load(new File(image.getFileThumbnailSmall()))
						.resize(200, 200)
						.centerCrop()
						.into(cover);

					}
				});
			}

			public void onError(String reason) {
				Log.e(TAG, "Error loading image");
				mediaManager.setDefaultListener();
			}
		});
		post();
	}



	//this runs in the background while the activity is already closed
	private class FixImageRotationThread extends Thread{
		/**
		 * Path of the original chosen image; a rotated picture is written back to this same path.
		 */
		private String fpath;

		public FixImageRotationThread(String fpath){
			this.fpath=fpath;
		}

		/**
		 * Shows a silent notification with an indeterminate bar, rotates the file if needed, then
		 * uploads it. Rotation errors and out-of-memory errors are only logged, and the upload
		 * still goes ahead with the file as it is.
		 */
		public void run() {
			super.run();
			notif=new EZNotification(EZNotification.getNewNotificationID(), getString(R.string.syncronizing_), "", "", R.drawable.ez_top, null);
			notif.setSilent(true);
			notif.show(context);
			notif.updateTitle(getString(R.string.notif_upload_prof_pic));
			notif.updateText(getString(R.string.processing_image));
			notif.updateProgress(0,true);

			try{
				File f=new File(fpath);
				int angle=CommonAuxiliary.getAngleToRotatePicture(f);

				if(angle!=0){//if it is 0 no need to saveToFile
					// Decoding the full-size bitmap is what can run out of memory, hence the
					// separate OutOfMemoryError catch.
					Bitmap bitmap=BitmapFactory.decodeFile(fpath);
					CommonAuxiliary.rotateAndSaveBitmap(fpath, angle, bitmap);
				}
			}catch(Exception e){
				e.printStackTrace();
			}catch(OutOfMemoryError oom){
				oom.printStackTrace();
				System.gc();
			}

			//upload to server
			LoginServiceImpl login=LoginAux.getLoginService(context);
			// The upload reads the path from chosenImage, which saveProfile also passed as fpath,
			// so it sends the file just processed.
			WSUpload.userPhotoUpload(new File(context.chosenImage.getFilePathOriginal()), login.getUserId(), login.getToken(), new RestJsonCall.SimpleCommunicationListener(){
				// Last progress value shown; starting at -1 means no value has been shown yet.
				private int lastProgress=-1;

				public void onCommunicationStarted() {
					super.onCommunicationStarted();
					runOnUiThread(new Runnable(){
						public void run() {
							// The notification shows the uploading picture as its large image once
							// communication starts.
							notif.setBigImageLocal(context, new File(context.chosenImage.getFilePathOriginal()));
						}
					});
				};

				@Override
				public void onSuccess(Object response) {
					super.onSuccess(response);
					runOnUiThread(new Runnable(){
						public void run() {
							notif.updateText(getString(R.string.complete));
							notif.hideProgressBar();
						}});
				}

				@Override
				public void onFailure() {
					super.onFailure();
					runOnUiThread(new Runnable(){
						public void run() {
							notif.hideProgressBar();
							notif.updateTitle(getString(R.string.problem_uploading_profile_picture));
							notif.updateText(getString(R.string.try_again_later));
						}});
				}

				@Override
				public void updateProgress(final int progress) {
					super.updateProgress(progress);
					// The notification is updated only when progress leaves a ten-point band
					// around the last shown value. For example, after 20, a report of 25 is
					// skipped, while 35 is shown and becomes the new reference.
					if(!CommonAuxiliary.isBetween(lastProgress-10,progress,lastProgress+10)){
						Log.v(TAG, "update progress: "+progress);
						lastProgress=progress;
						runOnUiThread(new Runnable(){
							public void run() {
								notif.updateText(progress+"%");
								notif.updateProgress(progress, false);
							}});
					}
				}});
		}

	}

	public void backButtonClicked(View v) {
		onBackPressed();
	}



	public void showMap_InstalledConferences(View v){
		Intent intent=new Intent(context, MapActivity.class);
		intent.setAction("ACTION_SHOW_INSTALLED_CONFERENCES");
		startActivity(intent);
	}

	public void openNearMaps(View v) {
		Intent intent=new Intent(context, MapActivity.class);
		intent.setAction("ACTION_SHOW_ALL_CONFERENCES");
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		// Leaving edit mode with no text edits and no new picture exits edit mode silently.
		// Otherwise a dialog that can't be cancelled offers to save, which calls saveProfile and
		// then finish, or to discard, which leaves edit mode.
		if(isEditingProfile()){
			AlertDialog message=new AlertDialog.Builder(context).setMessage(R.string.close_without_saving_message).setTitle(R.string.close_without_saving_title)
					.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							saveProfile(null);
							finish();
						}
					})
					.setNegativeButton(R.string.discard_changes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							profilePictureChanged=false;
							// editProfile runs updateUserData, which refills the fields from user
							// and discards the typed text.
							editProfile(null);
						}
					})
					.create();
			message.setCancelable(false);
			Log.v(TAG, "formEditted? "+formEditted);
			if(!formEditted && !profilePictureChanged){
				profilePictureChanged=false;
				editProfile(null);
			}else{
				message.show();
			}
			return;
		}
		super.onBackPressed();
	}




	public boolean isEditingProfile() {
		// No separate flag is kept; edit mode is read from this view, which editProfile toggles.
		return editContainer.getVisibility()==View.VISIBLE;
	}


	public void chatButtonClicked(View V){
		startActivity(new Intent(context, ChatListActivity_.class));

	}

	/**
	 * Result code paired with the BUNDLE_PROFILE_PATH extra when a new profile picture was saved.
	 */
	public static final int RESULT_CODE_PROFILE_PIC_CHANCHED = 983;

	/**
	 * shows a dialog for changing the password
	 */
	public void changePasswordClicked(View view) {
		// The dialog's three password fields are built in code inside a vertical layout.
		LinearLayout v=new LinearLayout(context);
		v.setOrientation(LinearLayout.VERTICAL);

		final EditText currentP=new EditText(context);
		currentP.setHint(R.string.current_password);
		final EditText newP=new EditText(context);
		newP.setHint(R.string.new_password);
		final EditText newPC=new EditText(context);
		newPC.setHint(R.string.confirm_new_password);

		//change input type to password
		currentP.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		newP.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		newPC.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);

		v.addView(currentP);
		v.addView(newP);
		v.addView(newPC);

		AlertDialog dialog=new AlertDialog.Builder(context).
				setTitle(R.string.password_change).
				setView(v).
				
				setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).
				setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
					// The checks run in order: a user must be loaded, the two new passwords must
					// match, and the new one must be longer than four characters. So "abcd" is
					// rejected and "abcde" is sent.
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(!CommonAuxiliary.$(user)){
							Toast.makeText(context, R.string.error_during_action_try_again_later_, Toast.LENGTH_SHORT).show();
						}else if(! (""+newP.getText()).equals(""+newPC.getText())){
							showMessage(getString(R.string.passords_dont_match));
						}else if((""+newP.getText()).length()<=4){
							showMessage(getString(R.string.password_short));
						}else{
							Toast.makeText(context, R.string.wait_, Toast.LENGTH_LONG).show();
							WSUser.setNewPassword(user.username, ""+currentP.getText(), ""+newP.getText(), new RestJsonCall.SimpleCommunicationListener(){
								@Override
								public void onSuccess(Object response) {
									super.onSuccess(response);
									WSUser._Data_resetpassword res=(WSUser._Data_resetpassword)response;
									String message=getString(R.string.password_changed);
									// A non-zero code replaces the success text with the server's
									// own message.
									if(res.code!=0)
										message=res.message;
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

					}
				}).create();
		dialog.show();
	}

	/**
	 * Shows a message dialog whose OK button only closes it.
	 */
	private void showMessage(String string) {
		new AlertDialog.Builder(context).setMessage(string).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}

}
