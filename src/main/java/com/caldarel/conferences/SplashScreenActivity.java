/*
 * Launch screen that decides where the app goes next and hosts the login form. onCreate stores the
 * server clock offset, may send a crash report, and reads the intent. init, which runs after the
 * views are bound, attaches the login fragment, plays the logo animation and runs
 * startNextActivity after a short delay, or at once when only a login is wanted. startNextActivity
 * routes in this order: onboarding, crash restart, exit, login-and-return, a fixed or preview map,
 * an app link, and otherwise the event preview. A failed map load sets forceNormalAction and
 * routes again to the store, and results from launched screens come back through onActivityResult,
 * which finishes or routes again. The routing flags exit, crashed, justLoginAndReturn, skip and
 * hasDataString are shared by all these paths, and getIntent returns the latest intent.
 */
package com.caldarel.conferences;

import static com.caldarel.statics.access.CommonAuxiliary.$;
import static com.caldarel.statics.access.CommonAuxiliary.hideKeyboard;
import static com.caldarel.statics.access.CommonAuxiliary.tryParseInt;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caldarel.access.RestJsonCall.CommunicationListener;
import com.caldarel.access.RestJsonCall.SimpleCommunicationListener;
import com.caldarel.access.services.UnsentDataHandler;
import com.caldarel.access.services.WSComplaint;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSMap._Data;
import com.caldarel.access.services.WSNotes;
import com.caldarel.conferences.store.StoreItemActivity;
import com.caldarel.conferences.store.StoreMainActivity;
import com.caldarel.modules.login.LoginFragment;
import com.caldarel.modules.login.LoginFragment.EZLoginCallback;
import com.caldarel.modules.login.LoginFragment.ErrorHandlingCallback;
import com.caldarel.modules.login.SocialLoginFragment;
import com.caldarel.socket.WSService;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.login.LoginAux;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.net.URI;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

@EActivity(R.layout.activity_splash_screen)
public class SplashScreenActivity extends EZDrawerActivity {

	private static final String TAG = "SplashScreenActivity";
	private SplashScreenActivity activity = this;

	public static final String BUNDLE_LOGIN = "BUNDLE_LOGOUT";
	public static final String BUNDLE_EXIT = "BUNDLE_EXIT";
	public static final String BUNDLE_CRASHED = "BUNDLE_CRASHED";
	public static final String ACTION_RESTART = "ACTION_RESTART";
	public static final String BUNDLE_RESTART_MAPID = "BUNDLE_RESTART_MAPID";
	public static final String BUNDLE_RESTART_ACTIVITYNAME = "BUNDLE_RESTART_ACTIVITYNAME";
	public static final String BUNDLE_JUST_LOGIN_AND_RETURN_PLEASE = "BUNDLE_JUST_LOGIN_AND_RETURN_PLEASE";
	public static final String BUNDLE_EXCEPTION_TO_SEND = "BUNDLE_EXCEPTION_TO_SEND";
	public static final String BUNDLE_MESSAGE = "BUNDLE_MESSAGE";

	private boolean exit;
	private boolean crashed;
	private boolean justLoginAndReturn;
	private boolean hasDataString;
	private LoginFragment loginFragment;
	private Timer splashTimer;

	private Intent newIntent = null;

	/**
	 * Returns the intent delivered last to onNewIntent once one has arrived, so showMessage,
	 * initIntent, restartAfterCrash and startNextActivity all read the newest extras instead of
	 * the launch intent.
	 */
	@Override
	public Intent getIntent() {
		return newIntent != null ? newIntent : super.getIntent();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult: "+requestCode+", "+resultCode+", "+data);
		
		// The social login fragment, when attached under this tag, gets the result first, because
		// its sign-in flows report back through this activity.
		Fragment prev = getSupportFragmentManager().findFragmentByTag("SocialIntegrationMain.SOCIAL_NETWORK_TAG");
		if (prev != null) {
			prev.onActivityResult(requestCode, resultCode, data);
		}

		//needs to be passed to the fragment
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		// Coming back from a screen opened with this code means the user left the app, so exit is
		// set before showMessage to pick a goodbye text, and finish runs one second later. A pause
		// within that second clears the handler queue in onPause, which drops the pending finish.
		case RESQUEST_CODE_NORMAL_ACTIVITY:
			Log.w(TAG, "RESQUEST_CODE_NORMAL_ACTIVITY > finishing");
			exit = true;
			showMessage();
			getHandler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					finish();
				}
			}, 1000);

			break;
		case REQUEST_CODE_LOGIN:
			// LOGIN_SKIPPED is the result this activity sets when login is skipped (see onLoginSkip).
			if (resultCode == LoginFragment.LOGIN_SKIPPED) {
				skip = true;
			}
			startNextActivity();
			break;

		// After the profile tags or onboarding screens return, routing runs again with the current
		// flags.
		case REQUEST_CODE_PROFILE_TAGS:
			startNextActivity();
			break;

		case REQUEST_CODE_ONBOARD:
			startNextActivity();
			break;

		default:
			break;
		}
	}

	/**
	 * The request codes are distinct so onActivityResult can tell which flow returned.
	 */
	private static final int REQUEST_CODE_PROFILE_TAGS = 1003;
	private static final int REQUEST_CODE_LOGIN = 1001;
	private static final int REQUEST_CODE_ONBOARD = 1004;
	private static final int RESQUEST_CODE_NORMAL_ACTIVITY = 1002;

	/**
	 * Set from network callbacks and read on the UI thread in startNextActivity. It works as a
	 * one-shot flag: the routing pass that sees it clears it and opens the store.
	 */
	private volatile boolean forceNormalAction = false;

	/**
	 * Guards restartAfterCrash so that the target screen is started at most once.
	 */
	private Boolean restartComplete = false;
	private boolean skip = false;
	/**
	 * Shared by all instances of this class. getHandler creates it when needed and onPause drops
	 * it after removing its pending posts.
	 */
	private static Handler handler;
	/**
	 * Set by requestLogin so that showMessage shows the login prompt. Each routing pass sets it
	 * back to false.
	 */
	private boolean showingLogin = false;

	@ViewById
	View root;

	@ViewById
	View bgtrans;
	
	@ViewById
	View mainContainer;

	@ViewById
	View logo;
	
	@ViewById
	ImageView animationContainer;

	@ViewById
	ImageView bg1;

	@ViewById
	ViewGroup login_content_container;

	@ViewById
	View login_failed_container;

	@ViewById
	TextView message;

	@ViewById
	ScrollView container;

	/**
	 * Top of the logo relative to the scroll container, measured once after layout in init.
	 * openStore and requestLogin use it as the start point for moving the logo overlay.
	 */
	protected int initialLogoY;

	/**
	 * Handles both social and native logins. A confirmed login hides the failure panel, sets
	 * LOGIN_CONFIRMED as the result, routes again and reports a funnel event.
	 */
	private SocialLoginFragment.SocialCallback socialLoginCallback = new SocialLoginFragment.SocialCallback() {

		@Override
		public void onLoginFailed() {
			login_failed_container.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAccountCreated(String loginPlatform) {
			report().event(EZApplication.EVENT_FUNNEL.CreateAccount, loginPlatform, "ezConferences");
		}

		@Override
		public void onLoginConfirmed(String loginPlatform) {
			Log.v(TAG, "#test onLoginConfirmed");
			login_failed_container.setVisibility(View.GONE);
			setResult(LoginFragment.LOGIN_CONFIRMED);
			startNextActivity();
			report().event(EZApplication.EVENT_FUNNEL.Login, loginPlatform, "ezConferences");
		}
	};

	/**
	 * The native login callbacks hand success and account creation to socialLoginCallback with the
	 * platform "Native", so both kinds of login report the same way.
	 */
	private EZLoginCallback ezLoginCallback = new EZLoginCallback() {

		@Override
		public void onFragmentReady() {
		}

		@Override
		public void onLoginSkip() {
			Log.v(TAG, "onLoginSkip");
			activity.skip = true;
			login_failed_container.setVisibility(View.GONE);
			setResult(LoginFragment.LOGIN_SKIPPED);
			startNextActivity();
			report().event(EZApplication.EVENT_FUNNEL.Skip, "Skip", "ezConferences");
		}

		@Override
		public void onLoginSuccess() {
			setResult(LoginFragment.LOGIN_CONFIRMED);
			socialLoginCallback.onLoginConfirmed("Native");
		}

		@Override
		public void onAccountCreated() {
			socialLoginCallback.onAccountCreated("Native");
		}
	};

	/**
	 * Scrolls the form container back to the top when the login fragment raises a warning.
	 */
	private ErrorHandlingCallback errorHandlingCallback = new ErrorHandlingCallback() {

		@Override
		public void onWarning() {
			CommonAuxiliary.scrollToTop(container);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Marks the app as open for WSService. onDestroy sets it back to closed.
		WSService.setApplicationOpen(activity, true);
		Log.i(TAG, "onCreate");
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Default result for the caller; a confirmed login replaces it with LOGIN_CONFIRMED and a
		// skip with LOGIN_SKIPPED.
		setResult(LoginFragment.LOGIN_CANCELLED);

		new Intent(this, ChatActivity_.class).putExtra("BUNDLE_FRIEND_ID", 40);
		exit = getIntent().getBooleanExtra(BUNDLE_EXIT, false);
		// Offset is local time minus server time in milliseconds. For example, a local 1,000,500
		// and a server 1,000,000 give 500, which means the device clock is ahead. commit writes
		// the value synchronously.
		WSNotes.getServerTimestamp(new SimpleCommunicationListener(){
			@Override
			public void onSuccess(Object response) {
				super.onSuccess(response);
				WSNotes._Data_server_timestamp ts = (WSNotes._Data_server_timestamp) response;
				long serverOffset = System.currentTimeMillis() - ts.timestamp;
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
				Editor edit = sp.edit();
				edit.putLong("SP_SERVER_OFFSET", serverOffset);
				edit.commit();
			}
		});

		// When an exception text is passed, it is sent to the server, and the activity finishes
		// once the call ends in success, failure or no connection. Routing from init still runs in
		// the meantime.
		String messageToReport = getIntent().getStringExtra(SplashScreenActivity.BUNDLE_EXCEPTION_TO_SEND);
		if ($(messageToReport)){
			Log.w(TAG, "#report Reporting error");
			WSComplaint.androidReport(messageToReport, new CommunicationListener() {
				
				@Override
				public void onUnableToConnect() {
					Log.w(TAG, "#report onUnableToConnect");
					finish();
				}
				
				@Override
				public void onSuccess(Object response) {
					Log.w(TAG, "#report onSuccess: "+response);
					finish();
				}
				
				@Override
				public void onFailure() {
					Log.w(TAG, "#report onFailure");
					finish();
				}
				
				@Override
				public void onCommunicationStarted() {
					Log.w(TAG, "#report onCommunicationStarted");
				}
			});
		}

		// Runs after the crash-report check, so hasDataString reflects the launch intent before
		// init routes.
		initIntent();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch-down on the activity hides the soft keyboard.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			hideKeyboard(activity);
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void drawerEnabledStateUpdate() {
		// The drawer stays disabled on this screen, whatever state is requested.
		super.setDrawerEnabled(false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.v(TAG, "onNewIntent");
		newIntent = intent;
		// Resets the per-launch flags before reading the new intent, so flags from an earlier
		// intent do not carry over. Here exit is set only by BUNDLE_CRASHED; BUNDLE_EXIT is read
		// only in onCreate.
		exit = false;
		crashed = false;
		justLoginAndReturn = false;
		skip = false;
		crashed = intent.getBooleanExtra(BUNDLE_CRASHED, false);
		if (crashed){
			exit = true;
		}
		justLoginAndReturn = intent.getBooleanExtra(BUNDLE_JUST_LOGIN_AND_RETURN_PLEASE, false);
		Log.v(TAG, "justLoginAndReturn: "+justLoginAndReturn);
		initIntent();
		// A new intent is routed at once, without the splash delay.
		startNextActivity();
	}

	private void initIntent() {
		//set when the activity was opened from an app link
		hasDataString = $(getIntent().getDataString());
	}

	/**
	 * Reopens the screen named in the intent. With a positive map id, the map is loaded and set
	 * first. A missing class name does nothing, and a class that cannot be loaded is only logged,
	 * which leaves this screen open.
	 */
	private void restartAfterCrash() {
		Intent intent = getIntent();
		final String className = intent.getStringExtra(BUNDLE_RESTART_ACTIVITYNAME);
		// Defaults to -1 when absent, so only a positive id triggers the map load.
		final int mapID = intent.getIntExtra(BUNDLE_RESTART_MAPID, -1);
		Log.v(TAG, "restartAfterCrash className="+className+", mapID="+mapID);
		if ($(className)){
			if (mapID > 0){
				WSMap.getMapDetails_w_cache(activity, mapID, new SimpleCommunicationListener(){
					@Override
					public void onSuccess(final Object response) {
						super.onSuccess(response);
						// setMap and the activity start run on the UI thread, because the listener
						// may be called on another thread.
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								final _Data res = (_Data) response;
								Log.v(TAG, "result: "+res);
								setMap(res);
								try {
									Intent i2 = new Intent(activity, Class.forName(className));
									// restartComplete ensures that a repeated success callback
									// does not start the screen a second time.
									synchronized (restartComplete) {
										if (!restartComplete){
											Log.v(TAG, "onSuccess. Restarting with map: "+getMap());
											restartComplete = true;
											i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivityForResultEZ(i2, RESQUEST_CODE_NORMAL_ACTIVITY);
											finish();
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}

					@Override
					public void onFailure() {
						super.onFailure();
						// A failed map load falls back to the normal route, which opens the store,
						// also when a fixed map is set.
						forceNormalAction = true;
						startNextActivity();
					}

					@Override
					public void onUnableToConnect() {
						// Losing the connection is handled like a failed load.
						super.onUnableToConnect();
						onFailure();
					}
				});
			} else {			
				try {
					Intent i2 = new Intent(activity, Class.forName(className));
					synchronized (restartComplete) {
						if (!restartComplete){
							restartComplete = true;
							i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivityForResultEZ(i2, RESQUEST_CODE_NORMAL_ACTIVITY);
							finish();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// On destroy, the process-wide uncaught exception handler is cleared and the app is marked
		// closed. The socket service is killed only when no background notifications are active.
		Thread.setDefaultUncaughtExceptionHandler(null);
		WSService.setApplicationOpen(activity, false);
		boolean backgroundNotificationActive = WSService.getBackgroundNotificationActive(this);
		Log.v(TAG, "backgroundNotificationActive? "+backgroundNotificationActive);
		if (!backgroundNotificationActive){
			WSService.kill(getApplicationContext());
		}

		UnsentDataHandler.stop(getApplicationContext());
		// Cancelling the timer stops a pending startNextActivity from firing after the activity is
		// gone.
		if ($(splashTimer)){
			splashTimer.cancel();
		}
	}

	@AfterViews
	public void init() {

		// The background is decoded at 200x200 and cropped to fill the view.
		Picasso.with(this).load(R.drawable.bg1).resize(200, 200).centerCrop().into(bg1);

		Log.i(TAG, "init");
		
		Picasso.with(this)
		.load(R.drawable.ezcloudlogo)
		.resize(200, 200)
		.centerInside()
		.into(animationContainer);
		
		// After a recreation, the fragment that already exists is reused by its tag.
		// commitAllowingStateLoss lets the transaction go through even after the state has been
		// saved.
		loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("loginsocialfragmentez");
		Log.v(TAG, "LoginFragment="+loginFragment);
		if (loginFragment == null){
			loginFragment = new LoginFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.login_content_container, loginFragment, "loginsocialfragmentez").commitAllowingStateLoss();
		}
		// Callbacks are set on every init because the callback fields belong to this instance, and
		// a reused fragment would otherwise keep the old ones.
		loginFragment.setSocialCallback(socialLoginCallback);
		loginFragment.setEzLoginCallback(ezLoginCallback);
		loginFragment.setErrorHandlingCallback(errorHandlingCallback);

		// Read here because onCreate does not read this extra.
		justLoginAndReturn = getIntent().getBooleanExtra(BUNDLE_JUST_LOGIN_AND_RETURN_PLEASE, false);

		container.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.v(TAG, "touched");
				hideKeyboard(activity);
				return false;
			}
		});

		showMessage();

		// The logo fades in over 1300 ms and slides down 50 px over 1500 ms, both at once.
		ObjectAnimator anim1 = ObjectAnimator.ofFloat(logo, "alpha", 0f, 1f);
		anim1.setDuration(1300);
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(logo, "translationY", -50, 0);
		anim2.setDuration(1500);

		AnimatorSet set = new AnimatorSet();
		set.playTogether(anim1, anim2);
		set.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				logo.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

		// On a normal launch, routing starts 1850 ms after the animation begins, just after the
		// 1500 ms slide ends. The timer fires on its own thread, so the call moves to the UI
		// thread. Login-only launches skip the animation and route at once.
		if (!justLoginAndReturn){
			set.start();
			splashTimer = new Timer();
			splashTimer.schedule(new TimerTask() {

				@Override
				public void run() {

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							startNextActivity();
						}
					});
				}
			}, 1850);
		} else {
			startNextActivity();
		}

		// The logo's top is measured only after layout, because before that its position would not
		// be valid.
		CommonAuxiliary.afterDimensionsValid(logo, new Runnable() {
			
			@Override
			public void run() {
				initialLogoY = CommonAuxiliary.getRelativeTop(logo, container);				
			}
		});

	}

	/**
	 * Picks the text by priority: a crash, then exit (about 30% "see you soon", otherwise
	 * "goodbye"), then a message from the intent with a pulse animation, then the login prompt,
	 * and otherwise "welcome" or "welcome back" depending on whether someone is logged in.
	 */
	private void showMessage() {
		String messageStr = getIntent().getStringExtra(BUNDLE_MESSAGE);
		if (crashed){
			message.setText(R.string.crashed);
		} else if (exit){
			message.setText(Math.random() < 0.3 ? R.string.see_you_soon_ : R.string.goodbye_);
		} else if ($(messageStr)){
			message.setText(messageStr);
			Animation pulse = AnimationUtils.loadAnimation(activity, R.anim.pulse);
			message.startAnimation(pulse);
		} else if (showingLogin){
			message.setText(R.string.please_login_);			
		} else {
			message.setText(
					LoginAux.isSomeoneLogged(getApplicationContext()) ?
							R.string.welcome_back_ : R.string.welcome_);

		}
		message.setVisibility(View.VISIBLE);
	}

	/**
	 * Decides which screen follows the splash screen and opens it
	 */
	private void startNextActivity() {
		Log.i(TAG, "startNextActivity");
		// The whole decision runs on the UI thread, since it is called from timer and network
		// callbacks and changes views.
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				showingLogin = false;
				//start the global service
				WSService.start(getApplicationContext());
				UnsentDataHandler.startPeriodicRun(getApplicationContext());
				
				boolean restartAC = ACTION_RESTART.equals(getIntent().getAction());
				//a fixed map id above 0 makes the app open that map directly
				Integer fixed_map_id = Integer.parseInt(getString(R.string.fixed_map_id));
				boolean hasFixedMap = fixed_map_id > 0;
				Log.v(TAG, "restart after crash?"+restartAC);
				Log.v(TAG, "EXIT? "+exit);
				Log.v(TAG, "skip? "+skip);
				Log.v(TAG, "justLoginAndReturn? "+justLoginAndReturn);
				Log.v(TAG, "isSomeoneLogged? "+LoginAux.isSomeoneLogged(activity));
				Log.v(TAG, "hasDefaultMap? "+fixed_map_id);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// A preview map id from the preferences is used only when no fixed map is
				// configured. For example, a fixed id of 0 and a preview id of 42 route to map 42.
				int previewMapID = prefs.getInt("previewMapID", -1);
				if (!hasFixedMap && previewMapID > 0){
					hasFixedMap = true;
					fixed_map_id = previewMapID;
				}

				// Routing order: the store after a failed map load, onboarding, crash restart, exit,
				// login-and-return, fixed map, app link, and otherwise the event preview.
				if (forceNormalAction){
					forceNormalAction = false;
					openStore();
				} else {
					// Onboarding comes first whenever it has not been shown. The fixed map is
					// fetched in the background at the same time, and the onboarding result comes
					// back as REQUEST_CODE_ONBOARD, which routes again.
					boolean wasOnboardShown = prefs.getBoolean("SP_ONBOARDING_OPENED", false);
					if (!wasOnboardShown){
						if (hasFixedMap){
							WSMap.getMapDetails_w_cache(activity, fixed_map_id, new SimpleCommunicationListener());
						}
						startActivityForResult(new Intent(activity, OnBoardingScreenActivity.class), REQUEST_CODE_ONBOARD);
					} else if (restartAC){
						Log.w(TAG, "#startNextActivity restartAC");
						message.setText(R.string.wait_);
						restartAfterCrash();
					} else if (exit){
						Log.w(TAG, "#startNextActivity exit");
						finish();
					} else if (justLoginAndReturn){
						Log.w(TAG, "#startNextActivity justLoginAndReturen");
						if (LoginAux.isSomeoneLogged(activity)){
							if (skip){
								finish();
							} else {
								finish();
							}
						} else {
							requestLogin();
						}
					} else if (hasFixedMap){
						// When the current map is already the fixed one, the store item screen
						// opens without a network call.
						if (getMap() != null && fixed_map_id.intValue() == getMap().id){
							Intent i2 = new Intent(activity, StoreItemActivity.class);
							startActivityForResultEZ(i2, RESQUEST_CODE_NORMAL_ACTIVITY);
							finish();
						} else {
							message.setText(R.string.loading_);
							WSMap.getMapDetails_w_cache(activity, fixed_map_id, new SimpleCommunicationListener(){
								// Each listener starts the next screen once, even if onSuccess
								// runs more than once.
								private boolean wsfinished = false;
								@Override
								public void onSuccess(final Object response) {
									super.onSuccess(response);
									runOnUiThread(new Runnable(){
										@Override
										public void run() {
											final _Data res = (_Data) response;
											Log.v(TAG, "#fixedMap result: "+new Gson().toJson(res));
											setMap(res);
											try {
												Intent i2 = new Intent(activity, StoreItemActivity.class);
												if (!wsfinished){
													wsfinished = true;
													startActivityForResultEZ(i2, RESQUEST_CODE_NORMAL_ACTIVITY);
													finish();
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}});
								}

								@Override
								public void onFailure() {
									super.onFailure();
									forceNormalAction = true;
									startNextActivity();
								}

								@Override
								public void onUnableToConnect() {
									super.onUnableToConnect();
									onFailure();
								}
							});

						}
					} else if (hasDataString){					
						String dataString = getIntent().getDataString();
						Log.w(TAG, "#startNextActivity hasDataString="+dataString);
						if ($(dataString)) {
							try {
								URI uri = new URI(dataString);
								// The mapID parameter is taken from the query. When it appears
								// more than once the last one wins, and a value that does not
								// parse gives -1.
								List<NameValuePair> params = URLEncodedUtils.parse(uri , "UTF-8");
								String path = uri.getPath();
								Log.v(TAG, "#applink #path "+path);
								int mapID = -1;
								for(NameValuePair param : params) {
									Log.v(TAG, "#applink #param "+param.getName()+" : "+param.getValue());
									if ($(param) && $(param.getName()) && param.getName().equals("mapID")){
										mapID = tryParseInt(param.getValue(), -1);
									}
								}

								// Links whose path contains confDesc and that carry a positive
								// mapID load the map by its id.
								if($(path) && path.contains("confDesc") && mapID > 0){
									message.setText(R.string.loading_);
									WSMap.getMapDetails_w_cache(activity, mapID, new SimpleCommunicationListener(){
										private boolean wsfinished = false;
										@Override
										public void onSuccess(final Object response) {
											super.onSuccess(response);
											runOnUiThread(new Runnable(){
												@Override
												public void run() {
													final _Data res = (_Data) response;
													Log.v(TAG, "result: "+res);
													setMap(res);
													try {
														Intent i2 = new Intent(activity, StoreItemActivity.class);
														if (!wsfinished){
															wsfinished = true;
															startActivityForResultEZ(i2, RESQUEST_CODE_NORMAL_ACTIVITY);
															finish();
														}
													} catch (Exception e) {
														e.printStackTrace();
													}
												}});
										}

										@Override
										public void onFailure() {
											super.onFailure();
											forceNormalAction = true;
											startNextActivity();
										}

										@Override
										public void onUnableToConnect() {
											super.onUnableToConnect();
											onFailure();
										}
									});	
								} else if($(path) && path.contains("/c/")){
									// The map name runs from after "/c/" to the next slash or to
									// the end. For example, "/c/spring/info" gives "spring", and
									// "/c/spring" also gives "spring".
									int start = path.indexOf("/c/")+3;
									int end = path.indexOf("/",start);
									if (end < 0){
										end = path.length();
									}
									String mapName = path.substring(start, end);
									Log.v(TAG, "#applink named url: mapName="+mapName);

									message.setText(R.string.loading_);
									WSMap.getMapDetailsFromName_w_cache(activity, mapName, new SimpleCommunicationListener(){
										private boolean wsfinished = false;
										@Override
										public void onSuccess(final Object response) {
											super.onSuccess(response);
											final _Data res = (_Data) response;
											Log.v(TAG, "result: "+res);
											// Here an empty result or a non-empty Error counts as
											// a failure and falls back to the store.
											if (!$(res) || ($(res.Error) && res.Error.length() > 0)){
												onFailure();
											} else {
												runOnUiThread(new Runnable(){
													@Override
													public void run() {
														setMap(res);
														try {
															Intent i2 = new Intent(activity, StoreItemActivity.class);
															if (!wsfinished){
																wsfinished = true;
																startActivityForResultEZ(i2, RESQUEST_CODE_NORMAL_ACTIVITY);
																finish();
															}
														} catch (Exception e) {
															e.printStackTrace();
														}
													}});
											}
										}

										@Override
										public void onFailure() {
											super.onFailure();
											forceNormalAction = true;
											startNextActivity();
										}

										@Override
										public void onUnableToConnect() {
											super.onUnableToConnect();
											onFailure();
										}
									});
								} else {
									// A link that matches neither form falls back to the normal
									// route. A URI that fails to parse is logged and falls back
									// the same way.
									forceNormalAction = true;
									startNextActivity();
								}
							} catch (Exception e) {
								e.printStackTrace();
								forceNormalAction = true;
								startNextActivity();
							}
						}					
					} else {
						Intent intent = new Intent(activity, PreviewEventActivity.class);
						// NEW_TASK with CLEAR_TASK clears the existing task, this activity
						// included, before the preview opens.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);							
					}
				}
			}
		});
	}

	@Click
	void container() {
	}

	/**
	 * Creates the shared handler again after onPause has dropped it. It is called from UI-thread
	 * code, so the handler is bound to the main looper.
	 */
	private Handler getHandler() {
		if (!$(handler)){
			handler = new Handler();
		}
		return handler;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removes every pending post, which includes the delayed finish, the delayed store opening
		// and the login animation fallback.
		if ($(handler)){
			handler.removeCallbacksAndMessages(null);
		}
		handler = null;
	}

	/**
	 * Set by the end of either logo animation, or by the 2300 ms fallback in requestLogin.
	 */
	private boolean animationWasComplete = false;
	/**
	 * This will open the Store Main activity
	 */
	private void openStore(){
		Log.i(TAG, "openStore");

		Log.v(TAG, "animation from "+(initialLogoY*-1+CommonAuxiliary.getRelativeTop(logo, container))+" to 0");
		Log.v(TAG, "initialLogoY: "+initialLogoY);
		Log.v(TAG, "CommonAuxiliary.getRelativeTop(logo, container): "+CommonAuxiliary.getRelativeTop(logo, container));
		// When the login form is showing, the logo overlay moves from its login position back to
		// the splash position, and the store opens when it ends. Otherwise the store opens after
		// 800 ms, the same length as the animation.
		boolean wasLoginBeingMade = CommonAuxiliary.isVisible(login_content_container);
		if (wasLoginBeingMade){
			// The start offset is the current top minus the initial top. For example, an initial
			// 300 and a current 120 give -180, which animates to 0.
			ObjectAnimator anim = ObjectAnimator.ofFloat(animationContainer, "translationY", initialLogoY*-1+CommonAuxiliary.getRelativeTop(logo, container), 0);
			AnimatorListener animatorListener = new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
					Log.v(TAG, "onAnimationStart");
					animationContainer.setVisibility(View.VISIBLE);
					mainContainer.setVisibility(View.INVISIBLE);
					login_content_container.setVisibility(View.GONE);
					message.setVisibility(View.INVISIBLE);
					animationContainer.setAlpha(1.0f);
				}

				@Override
				public void onAnimationRepeat(Animator animation) {					
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					Log.v(TAG, "onAnimationEnd");
					animationWasComplete = true;
					mainContainer.setVisibility(View.VISIBLE);
					animationContainer.setVisibility(View.GONE);
					animationContainer.setAlpha(0);

					// The store is opened with the normal-activity code, so coming back from it
					// finishes this screen.
					startActivityForResultEZ(new Intent(getApplicationContext(), StoreMainActivity.class), RESQUEST_CODE_NORMAL_ACTIVITY);
				}

				@Override
				public void onAnimationCancel(Animator animation) {					
				}
			};

			anim.addListener(animatorListener);
			anim.setDuration(800);
			anim.setInterpolator(new AnticipateOvershootInterpolator(1.2f));
			anim.start();
		} else {
			getHandler().postDelayed(new Runnable() {

				@Override
				public void run() {
					startActivityForResultEZ(new Intent(getApplicationContext(), StoreMainActivity.class), RESQUEST_CODE_NORMAL_ACTIVITY);
				}
			}, 800);
		}
	}	

	/**
	 * Shows the login form; the login itself is done by the login fragment
	 */
	private void requestLogin(){
		Log.i(TAG, "requestLogin");
		// Login-only launches show the form at once, without the logo animation.
		if (justLoginAndReturn){
			mainContainer.setVisibility(View.VISIBLE);
			animationContainer.setVisibility(View.GONE);
			login_content_container.setVisibility(View.VISIBLE);
		} else {

			// Fallback: if neither animation end has fired after 2300 ms, the final visibility
			// state is set directly.
			getHandler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (!animationWasComplete){
						Log.w(TAG, "#login #animation animation was NOT complete as expected");
						animationWasComplete = true;
						mainContainer.setVisibility(View.VISIBLE);
						animationContainer.setVisibility(View.GONE);
						animationContainer.setAlpha(0);
					} else {
						Log.v(TAG, "#login #animation animation was complete as expected");                           	   
					}
				}
			}, 2300);

			Log.w(TAG, "#login #animation playing animation REQUEST LOGIN");
			// Waits for the main container's layout before measuring. The overlay then moves from
			// 0 to the logo's place in the form; for example, an initial top of 300 and a current
			// top of 120 move it from 0 to -180.
			CommonAuxiliary.afterDimensionsValid(mainContainer, new Runnable() {			
				@Override
				public void run() {
					final int relativeTop = CommonAuxiliary.getRelativeTop(logo, container);
					Log.v(TAG, "#login #animation initialY: "+initialLogoY + " top: "+relativeTop);

					final ObjectAnimator anim = ObjectAnimator.ofFloat(animationContainer, "translationY", 0, initialLogoY*-1+relativeTop);
					anim.addListener(new AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {
							Log.v(TAG, "#login #animation startAnim onAnimationStart");
							animationContainer.setVisibility(View.VISIBLE);
							animationContainer.setAlpha(1.0f);
							login_content_container.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animator animation) {					
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							Log.v(TAG, "#login #animation startAnim onAnimationEnd");
							animationWasComplete = true;
							message.setVisibility(View.VISIBLE);
							mainContainer.setVisibility(View.VISIBLE);
							animationContainer.setVisibility(View.GONE);
							animationContainer.setAlpha(0);
							login_content_container.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationCancel(Animator animation) {					
						}
					});
					anim.setDuration(800);
					anim.setInterpolator(new AnticipateOvershootInterpolator(1.2f));
					anim.start();
				}
			});
			// The main container stays hidden while the overlay moves, and the message switches to
			// the login prompt.
			mainContainer.setVisibility(View.INVISIBLE);
			showingLogin = true;
			showMessage();
			login_content_container.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes to the login fragment first. The default handling runs only if there is no
		// fragment or it does not consume the press.
		if ((!$(loginFragment)) || (!loginFragment.onBackPressed())){
			super.onBackPressed();
		}
	}
}
