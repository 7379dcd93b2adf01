/*
 * Runs a three-step conference creation wizard and then uploads the result. Step 1 confirms or
 * collects a login, step 2 hosts the basic-info fragment and step 3 the details fragment; their
 * callbacks drive the move between steps. Each step switch hides every container through
 * hideAllSteps and then shows one, while currentStep records the step for back navigation and
 * login results. moveToFinished sends the gathered data to WSCreateConference and keeps the
 * returned mapID. The finished panel's button then loads that map and opens
 * ConferenceHomeActivity.
 */
package com.caldarel.conferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.gmaps.WSPlaces;
import com.caldarel.access.services.WSCreateConference;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSUser;
import com.caldarel.conferences.visual.EZLoadingView;
import com.caldarel.conferences.visual.HexagonalImageView;
import com.caldarel.modules.login.LoginFragment;
import com.caldarel.modules.login.SocialLoginFragment;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.access.InternetAccessManager;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.obtedor.parallaxlistview.ParallaxScollView;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Entry point for conference creation
 */

public class CreateConferenceActivity extends EZDrawerActivity{
	/**
	 * Request code for the login screen opened from the extra button added in onFragmentReady;
	 * onActivityResult only acts on it while currentStep is 1.
	 */
	private static final int REQUESTCODE_EZ_LOGIN = 12132;
	private static final String TAG = "CreateConferenceAct";
	private ParallaxScollView parallaxscollview;
	private ViewGroup container;
	private ImageView cover;
	/**
	 * 0 until onCreate calls moveToStep1, then 1 to 3 for the wizard steps and 4 while saving or
	 * finished; onBackPressed steps back only from 2 and 3.
	 */
	private int currentStep = 0;
	private TextView title;
	private TextView subtitle;
	private View backButton;
	private View login_content_container;
	private View login_done_content_container;
	private View step2_content_container;
	private View step3_content_container;
	private View finished_content_container;
	private View logged_nextButton;

	/**
	 * moveToFinished uploads only while this is true and someone is logged in; onLoginConfirmed
	 * sets it to true.
	 */
	private boolean useLoggedUser = true;

	private View openAdminArea;


	/**
	 * Kept so anonymous listeners can pass the activity where a bare this would mean the listener
	 * itself.
	 */
	private CreateConferenceActivity activity = this;

	private LoginFragment loginFragment;

	private EZLoadingView loading;

	/**
	 * Set only when a create call succeeds, and read later by the openAdminArea click to load that
	 * conference.
	 */
	private int mapID;

	private ConferenceBasicInfoFragment cInfoFragment;
	private ConferenceDetailsFragment cDetailsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_create_conference);
		mediaManager.disable();

		parallaxscollview = (ParallaxScollView) findViewById(R.id.parallaxscollview);
		container = (ViewGroup) findViewById(R.id.container);

		// Fragments are looked up by tag first, so after recreation the instances restored by the
		// fragment manager are reused and no duplicates are added. Callbacks are set again in both
		// cases because the listeners belong to this activity instance.
		loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("loginsocialfragmentez");
		if (loginFragment == null){
			loginFragment = new LoginFragment();
			Bundle params = new Bundle();
			// Passed as fragment arguments, so the layout choice and signup flag survive
			// recreation along with the fragment.
			params.putInt("BUNDLE_LAYOUT_RES_ID", R.layout.login_3_fragment);
			params.putBoolean("BUNDLE_START_SIGNUP", true);
			loginFragment.setArguments(params);
			getSupportFragmentManager().beginTransaction().add(R.id.login_content_container, loginFragment, "loginsocialfragmentez").commit();
		}
		loginFragment.setSocialCallback(socialLoginCallback);
		loginFragment.setEzLoginCallback(ezLoginCallback);

		cInfoFragment = (ConferenceBasicInfoFragment) getSupportFragmentManager().findFragmentByTag("cinfofragmentez");
		if (cInfoFragment == null){
			cInfoFragment = new ConferenceBasicInfoFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.step2_content_container, cInfoFragment, "cinfofragmentez").commit();
		}
		// Basic-info validation moves forward to step 3 and its back action returns to step 1. The
		// selected image is not tracked here because moveToFinished reads getImagePath directly.
		cInfoFragment.setCallback(new ConferenceBasicInfoFragment.Callback() {
			@Override
			public void dataValidated() {
				moveToStep3();
			}

			@Override
			public void prev() {
				moveToStep1();
			}

			@Override
			public void imageSelected(String file) {
			}
		});


		cDetailsFragment = (ConferenceDetailsFragment) getSupportFragmentManager().findFragmentByTag("cdetailsfragmentez");
		if (cDetailsFragment == null){
			cDetailsFragment = new ConferenceDetailsFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.step3_content_container, cDetailsFragment, "cdetailsfragmentez").commit();
		}
		// Once the details are validated the save runs at once through moveToFinished, and the
		// back action returns to step 2.
		cDetailsFragment.setCallback(new ConferenceDetailsFragment.Callback() {
			@Override
			public void dataValidated() {
				moveToFinished();
			}

			@Override
			public void prev() {
				moveToStep2();
			}
		});

		login_content_container = findViewById(R.id.login_content_container);
		login_done_content_container = findViewById(R.id.login_done_content_container);
		step2_content_container = findViewById(R.id.step2_content_container);
		step3_content_container = findViewById(R.id.step3_content_container);
		finished_content_container = findViewById(R.id.finished_content_container);

		View change_user_button = findViewById(R.id.change_user_button);

		loading = (EZLoadingView) findViewById(R.id.loading);
		loading.setStyle(EZLoadingView.STYLE.BLUE);

		change_user_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing true shows the login form even when a user is already logged in, so a
				// different account can be used.
				moveToStep1(true);
			}
		});


		logged_nextButton = findViewById(R.id.logged_nextButton);
		logged_nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Continues with the already logged user and skips the login form.
				moveToStep2();
			}
		});

		openAdminArea = findViewById(R.id.openAdminArea);
		openAdminArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the panels and shows the spinner, then fetches the created conference by
				// mapID. On success it opens ConferenceHomeActivity with no transition animation
				// and finishes this activity. On failure the spinner is hidden and the finished
				// panel comes back so the user can retry.
				title.setText(R.string.loading_);
				subtitle.setText("");

				hideAllSteps();

				loading.setVisibility(View.VISIBLE);

				WSMap.getMapDetails(activity, mapID, new RestJsonCall.SimpleCommunicationListener(){

					@Override
					public void onSuccess(Object respObj) {
						super.onSuccess(respObj);

						WSMap._Data res = (WSMap._Data)respObj;
						Intent intent = new Intent(activity, ConferenceHomeActivity.class);
						intent.putExtra("BUNDLE_ITEM_DETAILS", res);
						intent.putExtra("BUNDLE_MUST_UPDATE_BOUGHT", true);

						startActivity(intent);
						overridePendingTransition(0, 0); 
						finish();
					}

					@Override
					public void onUnableToConnect() {
						onFailure();
					}

					@Override
					public void onFailure() {
						// Posted with runOnUiThread so the views are touched on the UI thread
						// whichever thread calls the listener.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loading.setVisibility(View.GONE);
								finished_content_container.setVisibility(View.VISIBLE);
								Toast.makeText(getApplication(), "Problem loading conference", Toast.LENGTH_LONG).show();
							}
						});
					}
				});

			}
		});

		// The header is inserted at index 0 so it sits above the step containers. title, subtitle
		// and cover live in this header, so they must be assigned before the moveToStep1 call at
		// the end of onCreate uses them.
		View header = LayoutInflater.from(this).inflate(R.layout.create_conference_header, null);
		cover = (ImageView) header.findViewById(R.id.headerbg);
		title = (TextView) header.findViewById(R.id.title);
		subtitle = (TextView) header.findViewById(R.id.subtitle);

		backButton = header.findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		parallaxscollview.setParallaxImageView(cover);
		container.addView(header, 0);
		moveToStep1();
	}

	/**
	 * Called at the start of every step switch so exactly one container is left visible. It also
	 * hides the loading view, which callers show again where needed.
	 */
	private void hideAllSteps(){
		 login_done_content_container.setVisibility(View.GONE);
		 login_content_container.setVisibility(View.GONE);
		 step2_content_container.setVisibility(View.GONE);
		 step3_content_container.setVisibility(View.GONE);
		 finished_content_container.setVisibility(View.GONE);

		 loading.setVisibility(View.GONE);
	}

	private void moveToStep1(){
		moveToStep1(false);
	}
	/**
	 * The login summary appears only when auto login is allowed and someone is logged in;
	 * otherwise the login form is shown.
	 */
	private void moveToStep1(boolean noAutoLogin){
		currentStep = 1;
		title.setText("1");
		subtitle.setText(R.string.personal_information);
		parallaxscollview.smoothScrollTo(0, 0);

		hideAllSteps();
		if (noAutoLogin || !LoginAux.isSomeoneLogged(getApplication())){
			login_content_container.setVisibility(View.VISIBLE);
		}else{
			login_done_content_container.setVisibility(View.VISIBLE);
			fillLoginData();
		}
		
	}

	/**
	 * Runs only when a login service exists and reports a logged user. The user record is fetched
	 * asynchronously, and the summary views are filled once the reply arrives.
	 */
	private void fillLoginData(){
		LoginServiceImpl login = LoginAux.getLoginService(getApplication());
		if (CommonAuxiliary.$(login) && login.isSomeoneLogged())
			WSUser.getUser_w_cache(activity, login.getUserId(), new RestJsonCall.SimpleCommunicationListener(){
				@Override
				public void onSuccess(final Object respObj) {
					super.onSuccess(respObj);
					runOnUiThread(new Runnable() { //views are updated on the UI thread

						@Override
						public void run() {
							WSUser._Data user = (WSUser._Data) respObj;

							HexagonalImageView hexface = (HexagonalImageView) login_done_content_container.findViewById(R.id.hexface);
							TextView username = (TextView) login_done_content_container.findViewById(R.id.username);
							TextView user_name = (TextView) login_done_content_container.findViewById(R.id.user_name);

							Log.v(TAG, "loading image: "+user.getThumbnail());
							// The user thumbnail fills the header cover, cropped to 200x200, only
							// while step 1 is shown. moveToStep2 clears the cover again.
							if (currentStep == 1){
								Picasso.with(getApplication()).load(user.getThumbnail()).resize(200, 200).centerCrop().into(cover);
							}

							username.setText("@"+ user.username);
							user_name.setText(user.firstName + " " + user.lastName);

							try{
								// Thumbnail parsing errors are printed and swallowed; the username
								// and full name set above stay in place.
								if (CommonAuxiliary.$(user.getThumbnail())){
									hexface.setImage(Uri.parse(user.getThumbnail()));
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					});
				}

			});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs every time the window gains focus, not only the first time. Any exception from the
		// scroll view is printed and ignored.
		if(hasFocus) {
			try{
				parallaxscollview.setViewsBounds(2.0);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	private void moveToStep2(){
		currentStep = 2;
		title.setText("2");
		subtitle.setText(R.string.conference_information);
		
		hideAllSteps();
		step2_content_container.setVisibility(View.VISIBLE);
		// Removes the user thumbnail that step 1 may have loaded into the header cover.
		cover.setImageBitmap(null);
		parallaxscollview.smoothScrollTo(0, 0);
	}

	private void moveToStep3(){
		currentStep = 3;
		title.setText("3");
		subtitle.setText(R.string.conference_details);

		hideAllSteps();
		step3_content_container.setVisibility(View.VISIBLE);
		parallaxscollview.smoothScrollTo(0, 0);
	}

	/**
	 * Requires a cover image path from the basic-info fragment. Without one the user is sent back
	 * to step 3 with a toast. Otherwise, if a user is logged in and the network is available, the
	 * upload starts behind the loading view. When offline, a dialog is shown and step 3 is
	 * restored.
	 */
	private void moveToFinished(){
		currentStep = 4;
		title.setText(R.string.saving);
		subtitle.setText(R.string.wait_a_moment_please_);

		
		final String coverpath = cInfoFragment.getImagePath();
		
		if (!CommonAuxiliary.$(coverpath)){
			Toast.makeText(getApplication(), "Cover not selected or invalid", Toast.LENGTH_LONG).show();
			Log.e(TAG, "Cover not selected or invalid");
			moveToStep3();
			return;
		}
		
		currentStep = 4;
		
		hideAllSteps();
		loading.setVisibility(View.VISIBLE);
		
		// createConference receives this file and the login service, the title and description
		// from the basic-info fragment, and the dates, coordinates and protection flag from the
		// details fragment.
		final File file = new File(coverpath);
		
		if (useLoggedUser && LoginAux.isSomeoneLogged(activity)){
			Log.v(TAG, "Creating confernce with LOGGED user");
			if (!InternetAccessManager.isNetworkAvailable(activity)){
				Log.e(TAG, "No internet access while creating conference");
				AlertDialog dialog = new AlertDialog.Builder(activity)
			    .setTitle(R.string.no_internet_access)
			    .setMessage(R.string.you_are_currently_offline_creating_a_conference_offline_is_a_feature_comming_soon_)
			    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			        }
			     })
			    .create();
				dialog.show();
				moveToStep3();
				
			}else{
				WSCreateConference.createConference(file, LoginAux.getLoginService(getApplication()), 
						cInfoFragment.getTitle(), 
						cInfoFragment.getDescription(), 
						cDetailsFragment.getStartDate(), 
						cDetailsFragment.getEndDate(), 
						cDetailsFragment.getLat(), 
						cDetailsFragment.getLng(),
						cDetailsFragment.isDataProtected(),
						new RestJsonCall.CommunicationListener() {
	
					@Override
					public void onUnableToConnect() {
						onFailure();
					}
	
					@Override
					public void onSuccess(Object respObj) {
						// The finished panel is shown before the response is checked; onFailure
						// then returns to step 3, which hides the panel again.
						hideAllSteps();
						finished_content_container.setVisibility(View.VISIBLE);
						WSCreateConference._Data res = (WSCreateConference._Data)respObj;
						// The call counts as a success only with a positive mapID and code 0. For
						// example, mapID 57 with code 0 stores 57, while mapID 57 with code 2 goes
						// to onFailure. The location name and address are then added as separate
						// map attributes, each only when non-empty. They are sent with a null
						// listener, so their results are not observed.
						if (res.mapID > 0 && res.code == 0){
							mapID = res.mapID;

							WSPlaces._Data_result location = cDetailsFragment.getLocation();

							if (CommonAuxiliary.$(location) && CommonAuxiliary.$(location.name) && location.name.length() > 0){
								WSMap.addMapAttribute(activity, LoginAux.getLoginService(activity), 
										res.mapID, WSMap.ATTRS.locationName, location.name, null);
							}

							if (CommonAuxiliary.$(location) && CommonAuxiliary.$(location.formatted_address) && location.formatted_address.length() > 0){
								WSMap.addMapAttribute(activity, LoginAux.getLoginService(activity), 
										res.mapID, WSMap.ATTRS.locationAddress, location.formatted_address, null);
							}
						}else{
							Log.wtf(TAG, "Problem creating map");
							onFailure();
						}
					}
	
					@Override
					public void onFailure() {
						Log.wtf(TAG, "Problem creating conference");
						// Returns to step 3 with the fragments' data still in place, so the user
						// can retry the save.
						loading.setVisibility(View.GONE);
						Toast.makeText(getApplication(), "Problem creating conference", Toast.LENGTH_LONG).show();
						moveToStep3();
					}
	
					@Override
					public void onCommunicationStarted() {
					}
				});
			}
			
		}else{
			Log.v(TAG, "Creating conference with NEW user");
		}
		
		
	}


	/**
	 * A confirmed login, social or native, sets useLoggedUser, moves to step 2 and refreshes the
	 * user data. Each outcome reports a funnel event tagged with the platform name.
	 */
	private SocialLoginFragment.SocialCallback socialLoginCallback = new SocialLoginFragment.SocialCallback(){

		@Override
		public void onLoginFailed(){
			Log.i(TAG, "social login callback onLoginFailed");
		}

		@Override
		public void onAccountCreated(String platform) {
			report().event(EZApplication.EVENT_FUNNEL.CreateAccount, platform, "ezConferences");
		}

		@Override
		public void onLoginConfirmed(String platform) {
			useLoggedUser = true;
			moveToStep2();
			fillLoginData();
			
			report().event(EZApplication.EVENT_FUNNEL.Login, platform, "ezConferences");
		}
	};

	private LoginFragment.EZLoginCallback ezLoginCallback = new LoginFragment.EZLoginCallback() {
		
		@Override
		public void onLoginSuccess() {
			// A native login reuses the social confirmation path with "Native" as the platform.
			socialLoginCallback.onLoginConfirmed("Native");
		}
		
		@Override
		public void onLoginSkip() {
			Log.i(TAG, "ez login callback onLoginSkip");
			Log.w(TAG, "OPERATION NOT SUPPORTED");
		}
		
		@Override
		public void onFragmentReady() {
			// Adds a button that logs the current user out and opens SplashScreenActivity_ for a
			// result. The result is handled in onActivityResult under REQUESTCODE_EZ_LOGIN.
			loginFragment.addSocialLoginButton(activity, R.drawable.ezlogin_button2, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LoginAux.logout(activity);
					Intent intent = new Intent(activity, SplashScreenActivity_.class);
					intent.putExtra("BUNDLE_JUST_LOGIN_AND_RETURN_PLEASE", true);
					startActivityForResult(intent, REQUESTCODE_EZ_LOGIN);
				}
			});
		}
		
		@Override
		public void onAccountCreated() {
			socialLoginCallback.onAccountCreated("Native");
		}
	};


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Every result is forwarded to the basic-info fragment, whatever its request code, before
		// the login check below.
		if (CommonAuxiliary.$(cInfoFragment)) cInfoFragment.onActivityResult(requestCode, resultCode, data);
		
		// Moves to step 2 only if the wizard is still on step 1 and a user is now logged in.
		if (requestCode == REQUESTCODE_EZ_LOGIN && currentStep == 1 && LoginAux.isSomeoneLogged(activity)){
			moveToStep2();
		}

	}

	@Override
	public void onBackPressed() {
		// Step 2 goes back to step 1 and step 3 to step 2. Steps 1 and 4 use the default back
		// handling.
		switch (currentStep) {
		case 2:
			moveToStep1();
			break;

		case 3:
			moveToStep2();
			break;

		default:
			super.onBackPressed();
			break;
		}
	}

}
