/*
 * Drives one screen that switches between sign-up and native login, with one button whose action
 * depends on two flags. isToLogin is flipped by a text watcher as the username and password fields
 * fill or empty. isSigningUpNow is set from the arguments or by a first button press that reveals
 * the sign-up fields. A sign-up press validates the form and calls WSUser.createAccount, and a
 * login press calls WSLogin.nativeLogin; both store the returned user id, token and expiry in the
 * native login service and report through EZLoginCallback. A connectivity receiver, live between
 * onResume and onPause, toggles an offline warning.
 */
package com.caldarel.modules.login;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.Utils;
import com.caldarel.access.services.WSLogin;
import com.caldarel.access.services.WSUser;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.access.InternetAccessManager;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.NativeService;
import com.caldarel.statics.ui.EZProgressButton;

/**
 * Login/Signup Fragment.
 * 
 */
public class LoginFragment extends SocialLoginFragment {
	/**
	 * The id of the layout to use.
	 */
	public static final String BUNDLE_LAYOUT_RES_ID = "BUNDLE_LAYOUT_RES_ID";
	public static final String BUNDLE_MESSAGE = "BUNDLE_MESSAGE";
	/**
	 * Boolean argument read in onCreateView; true opens the fragment with isSigningUpNow already
	 * set, so the first button press submits the sign-up form instead of revealing it.
	 */
	public static final String BUNDLE_START_SIGNUP = "BUNDLE_START_SIGNUP";
	/**
	 * Notified through scrollToTop each time a warning is shown or the network comes back; it may
	 * stay unset.
	 */
	private ErrorHandlingCallback errorHandlingCallback;

	/**
	 * Receives onWarning from scrollToTop, whenever the warning area is shown or connectivity
	 * returns.
	 */
	public interface ErrorHandlingCallback {

		public abstract void onWarning();

	}

	/**
	 * Host callbacks: onFragmentReady from onViewCreated and onLoginSkip from the skip button. A
	 * successful sign-up fires onAccountCreated at once and onLoginSuccess about 800 ms later,
	 * while a native login fires only onLoginSuccess, also after 800 ms.
	 */
	public interface EZLoginCallback {
		void onFragmentReady();

		void onLoginSuccess();

		void onLoginSkip();

		void onAccountCreated();
	}

	public static final int LOGIN_CANCELLED = 2221;
	public static final int LOGIN_CONFIRMED = 2222;
	public static final int LOGGED_OUT = 2223;
	public static final int LOGIN_SKIPPED = 2224;
	public static final int REQUEST_CODE_EZ_LOGIN = 2225;
	private static final String TAG = "LoginFragment";

	/**
	 * Shared by all instances and used to delay the keyboard focus and the post-sign-up steps.
	 */
	private static Handler handler = new Handler();

	private ViewGroup buttonsContainer;
	private View orLabel;

	private EZProgressButton login_sign_button;

	private EditText username;

	private EditText password;

	private TextView conf_password;

	private EditText emailET;

	private EditText name;

	private View skipButton;

	/**
	 * Username sent with the most recent native login request.
	 */
	private String lastWSusername;

	private EZLoginCallback ezLoginCallback;

	private View warningContainer;

	/**
	 * Asks for an email in a dialog; on Reset with a non-empty address it shows a confirmation and
	 * requests the reset, while an empty input just closes the dialog.
	 */
	private View.OnClickListener forgotPasswordClickListener = new View.OnClickListener() {

		private EditText emailInput;

		@Override
		public void onClick(View v) {
			// A fresh input is built on every click, so the dialog never shows a previously typed
			// address.
			emailInput = new EditText(getActivity());
			emailInput.setHint(R.string.your_email);
			final AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(R.string.forgot_your_password_).setView(emailInput)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							CommonAuxiliary.hideKeyboard(getActivity());
							// Concatenating with an empty string turns the Editable into a String.
							String email = "" + emailInput.getText();
							if (email.length() > 0) {
								// The confirmation is shown before the request is sent and
								// regardless of its outcome, since the reset listener's callbacks
								// do nothing.
								new AlertDialog.Builder(getActivity())
										.setMessage(R.string.check_your_email_a_new_password_was_sent_to_you_)
										.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}).create().show();
								WSUser.resetPasswordByEmail(email,
										new RestJsonCall.SimpleCommunicationListener() {

											@Override
											public void onUnableToConnect() {
												onFailure();
											}

											@Override
											public void onSuccess(Object response) {
											}

											@Override
											public void onFailure() {
											}
										});
							}
						}
					}).create();
			dialog.show();
		}
	};

	/**
	 * Registered in onResume and unregistered in onPause, so it reacts only while the fragment is
	 * resumed.
	 */
	private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "onReceive: " + intent.getAction());
			// Going offline sets the offline message and shows the warning. Going online hides the
			// warning.
			if (InternetAccessManager.isNetworkAvailable(getActivity())) {
				if (CommonAuxiliary.$(warningContainer))
					warningContainer.setVisibility(View.GONE);
				// Also notifies errorHandlingCallback on reconnection, not only when a warning
				// appears.
				scrollToTop();
			} else {
				if (CommonAuxiliary.$(warningContainer)) {
					warning_text.setText(R.string.you_are_not_connected_to_the_internet_);
					warningContainer.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * Reads the layout id and starting mode from the arguments, wires every view and listener, and
	 * shows the offline warning right away if there is no network. The button starts with the
	 * sign-up label because isToLogin starts false. The container must be non-null, as its context
	 * drives that network check.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");
		// Default layout, used when there are no arguments or they lack BUNDLE_LAYOUT_RES_ID.
		int layoutResID = R.layout.login_2_fragment;
		if (CommonAuxiliary.$(getArguments())) {
			layoutResID = getArguments().getInt(BUNDLE_LAYOUT_RES_ID, R.layout.login_2_fragment);
			isSigningUpNow = getArguments().getBoolean(BUNDLE_START_SIGNUP, false);
		}
		View root = inflater.inflate(layoutResID, container, false);
		login_sign_button = (EZProgressButton) root.findViewById(R.id.login_sign_button);
		ViewGroup socialLoginContainer = (ViewGroup) root.findViewById(R.id.socialLoginContainer);
		skipButton = root.findViewById(R.id.skipButton);
		signup_fields = root.findViewById(R.id.signup_fields);
		// Each button state gets its own label; the NORMAL label is later switched by
		// showSignUpButton and showLoginButton.
		login_sign_button.setText(R.string.sign_up, EZProgressButton.STATE.NORMAL)
				.setText(R.string.login_failed, EZProgressButton.STATE.ERROR)
				.setText(R.string.login_complete, EZProgressButton.STATE.SUCCESS)
				.setText(R.string.login_validating, EZProgressButton.STATE.LOADING);

		skipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CommonAuxiliary.$(ezLoginCallback))
					ezLoginCallback.onLoginSkip();
			}
		});
		View termsOfUse = root.findViewById(R.id.termsOfUse);
		View privacyPolicy = root.findViewById(R.id.privacyPolicy);

		if (CommonAuxiliary.$(termsOfUse)) {
			termsOfUse.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://conferences.sample-host.example/termsOfUse"));
					startActivity(browserIntent);
				}
			});
		}
		if (CommonAuxiliary.$(privacyPolicy)) {
			privacyPolicy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://conferences.sample-host.example/privacyPolicy"));
					startActivity(browserIntent);
				}
			});
		}
		View forgotPasswordButton = root.findViewById(R.id.forgotPasswordButton);
		if (CommonAuxiliary.$(forgotPasswordButton))
			forgotPasswordButton.setOnClickListener(forgotPasswordClickListener);

		// The superclass gets socialLoginContainer as its container instead of the fragment's own
		// parent.
		super.onCreateView(inflater, socialLoginContainer, savedInstanceState);
		buttonsContainer = (ViewGroup) root.findViewById(R.id.buttonsContainer);
		Context context = container.getContext();

		orLabel = root.findViewById(R.id.orLabel);
		warningContainer = root.findViewById(R.id.warning_container);
		warning_text = (TextView) root.findViewById(R.id.warning_text);
		signup_fields = root.findViewById(R.id.signup_fields);
		username = (EditText) root.findViewById(R.id.username);
		val_username = (TextInputLayout) root.findViewById(R.id.val_username);
		val_password = (TextInputLayout) root.findViewById(R.id.val_password);
		val_conf_password = (TextInputLayout) root.findViewById(R.id.val_conf_password);
		val_email = (TextInputLayout) root.findViewById(R.id.val_email);
		val_name = (TextInputLayout) root.findViewById(R.id.val_name);
		password = (EditText) root.findViewById(R.id.password);
		conf_password = (TextView) root.findViewById(R.id.conf_password);
		emailET = (EditText) root.findViewById(R.id.email);
		name = (EditText) root.findViewById(R.id.name);
		// Only username and password drive the sign-up/login switch; the other sign-up fields have
		// no watcher.
		username.addTextChangedListener(textwatcher);
		password.addTextChangedListener(textwatcher);
		login_sign_button.setOnClickListener(buttonClickedListener);
		if (!InternetAccessManager.isNetworkAvailable(context)) {
			warning_text.setText(R.string.you_are_not_connected_to_the_internet_);
			warningContainer.setVisibility(View.VISIBLE);
			scrollToTop();
		}
		return root;
	}

	/**
	 * Must be set before the view is created to receive onFragmentReady.
	 */
	public void setEzLoginCallback(EZLoginCallback ezLoginCallback) {
		this.ezLoginCallback = ezLoginCallback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resets any SUCCESS or ERROR state left from before the pause.
		login_sign_button.setState(EZProgressButton.STATE.NORMAL);
		// Must stay paired with the unregister in onPause, since unregistering a receiver that was
		// never registered throws.
		getActivity().registerReceiver(networkChangeReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(networkChangeReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Switches to sign-up mode only when currently in login mode, so repeated calls from the text
	 * watcher do nothing. The "or" label is hidden while the sign-up form is open and shown
	 * otherwise.
	 */
	private void showSignUpButton() {
		if (isToLogin) {
			isToLogin = false;
			if (isSigningUpNow)
				orLabel.setVisibility(View.GONE);
			else
				orLabel.setVisibility(View.VISIBLE);
			login_sign_button.setText(R.string.sign_up, EZProgressButton.STATE.NORMAL);
		}
	}

	/**
	 * Always resets the button state, but relabels it to Login and hides the "or" label and the
	 * warning only on the switch from sign-up mode.
	 */
	private void showLoginButton() {
		Log.v(TAG, "showLoginButton");
		login_sign_button.setState(EZProgressButton.STATE.NORMAL);
		if (!isToLogin) {
			isToLogin = true;
			orLabel.setVisibility(View.GONE);
			warningContainer.setVisibility(View.GONE);
			login_sign_button.setText(R.string.login, EZProgressButton.STATE.NORMAL)
					.setState(EZProgressButton.STATE.NORMAL);
		}
	}

	/**
	 * Returns to the initial screen: empty fields, sign-up label, hidden sign-up fields and no
	 * errors.
	 */
	private void clearFields() {
		// Each setText fires the text watcher, which may call showSignUpButton before the flags
		// below are set.
		username.setText("");
		password.setText("");
		conf_password.setText("");
		emailET.setText("");
		name.setText("");
		// Forcing isToLogin true makes the following showSignUpButton run its guarded block.
		// Clearing isSigningUpNow first makes it show the "or" label.
		isToLogin = true;
		isSigningUpNow = false;
		showSignUpButton();
		signup_fields.setVisibility(View.GONE);
		clearErrors();
	}

	private void clearErrors() {
		val_username.setError(null);
		val_password.setError(null);
		val_conf_password.setError(null);
		val_email.setError(null);
		val_name.setError(null);
	}

	/**
	 * Returns true when the press was consumed. In sign-up mode the form is reset. Otherwise the
	 * credentials are cleared when in login mode with a username, or when a password is typed. If
	 * neither holds, false lets the caller handle the press.
	 */
	public boolean onBackPressed() {
		boolean handled = true;
		if (isSigningUpNow) {
			clearFields();
		} else {
			if ((isToLogin) && (username.length() > 0) || (password.length() > 0)) {
				username.setText("");
				password.setText("");
				login_sign_button.setState(EZProgressButton.STATE.NORMAL);
			} else
				handled = false;
		}
		return handled;
	}

	/**
	 * One button, three actions chosen by the flags: in sign-up mode it validates and submits, in
	 * neither mode it opens the sign-up form, and in login mode it logs in. Example: with both
	 * fields empty isToLogin is false, so the first press only reveals the sign-up fields.
	 */
	private View.OnClickListener buttonClickedListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.v(TAG, "button clicked");
			CommonAuxiliary.hideKeyboard(getActivity());
			if (isSigningUpNow) {
				if (!isFormValid()) {
					Log.e(TAG, "Form is INVALID");
					return;
				} else {
					// Stays disabled until a response arrives, to block duplicate submissions.
					// onSuccess and onFailure both re-enable it (after a successful sign-up, only once
					// the form is cleared), and onUnableToConnect routes to onFailure.
					login_sign_button.setEnabled(false);
					final String usernameStr = username.getText().toString();
					final String passwordStr = password.getText().toString();
					final String nameStr = name.getText().toString();
					final String emailStr = emailET.getText().toString();
					String firstName;
					String lastName;
					// Splits on single spaces: "Ana Maria Lopes" gives first name "Ana" and last
					// name "Lopes", dropping the middle part; a one-word name gives an empty last
					// name.
					String[] split = nameStr.split(" ");
					if (split.length >= 2)
						lastName = split[split.length - 1];
					else
						lastName = "";
					if (split.length >= 1)
						firstName = split[0];
					else
						firstName = "";
					WSUser.createAccount(getActivity(), usernameStr, passwordStr, firstName, lastName, emailStr,
							new RestJsonCall.CommunicationListener() {

								@Override
								public void onUnableToConnect() {
									onFailure();
								}

								@Override
								public void onSuccess(Object response) {
									WSLogin._Data res = (WSLogin._Data) response;
									// A zero code is treated as a created account, and the
									// response carries the session data to store.
									if (res.code == 0) {
										NativeService login = (NativeService) LoginAux.loginUsing(
												LoginAux.SERVICE_TYPE.NATIVE, getActivity());
										// The session is stored before any callback fires.
										login.setData(res.userID, res.access_token, res.expires);
										if (CommonAuxiliary.$(ezLoginCallback))
											ezLoginCallback.onAccountCreated();
										login_sign_button.setState(EZProgressButton.STATE.SUCCESS);
										// The 800 ms delay keeps the SUCCESS state visible before
										// the host gets onLoginSuccess and the form is reset; the
										// button is re-enabled only then.
										handler.postDelayed(new Runnable() {

											@Override
											public void run() {
												if (CommonAuxiliary.$(ezLoginCallback))
													ezLoginCallback.onLoginSuccess();
												clearFields();
												login_sign_button.setEnabled(true);
											}
										}, 800);
									} else {
										login_sign_button.setState(EZProgressButton.STATE.ERROR);
										// Server-supplied detail takes precedence over the generic
										// sign-up failure text.
										warning_text.setText(res.detail != null ? res.detail
												: getString(R.string.sign_up_failed));
										warningContainer.setVisibility(View.VISIBLE);
										scrollToTop();
										login_sign_button.setEnabled(true);
									}
								}

								@Override
								public void onFailure() {
									login_sign_button.setState(EZProgressButton.STATE.ERROR);
									login_sign_button.setEnabled(true);
								}

								@Override
								public void onCommunicationStarted() {
									login_sign_button.setState(EZProgressButton.STATE.LOADING);
								}
							});
				}
			} else {
				// Neither mode yet: this press only reveals the sign-up fields, and the next
				// press, with isSigningUpNow now true, submits them.
				if (!isToLogin) {
					isSigningUpNow = true;
					signup_fields.setVisibility(View.VISIBLE);
					orLabel.setVisibility(View.GONE);

					// Keyboard and focus move to the username 900 ms after the fields are
					// revealed.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							CommonAuxiliary.showKeyboard(getActivity(), username);
							username.requestFocus();
						}
					}, 900);
				} else {
					lastWSusername = username.getText().toString();
					// Disabled while the request runs; every outcome below re-enables it, with
					// onUnableToConnect going through onFailure.
					login_sign_button.setEnabled(false);
					WSLogin.nativeLogin(getActivity(), lastWSusername, password.getText().toString(),
							new RestJsonCall.SimpleCommunicationListener() {

								@Override
								public void onUnableToConnect() {
									onFailure();
								}

								@Override
								public void onSuccess(Object response) {
									WSLogin._Data res = (WSLogin._Data) response;
									if (res.code == 0) {
										NativeService login = (NativeService) LoginAux.loginUsing(
												LoginAux.SERVICE_TYPE.NATIVE, getActivity());
										login.setData(res.userID, res.access_token, res.expires);
										login_sign_button.setState(EZProgressButton.STATE.SUCCESS);
										// Unlike sign-up, only onLoginSuccess is fired, after 800
										// ms, and the fields are not cleared.
										new Handler().postDelayed(new Runnable() {

											@Override
											public void run() {
												if (CommonAuxiliary.$(ezLoginCallback))
													ezLoginCallback.onLoginSuccess();
											}
										}, 800);
									} else {
										warning_text.setText(res.detail != null ? res.detail
												: getString(R.string.login_failed));
										warningContainer.setVisibility(View.VISIBLE);
										scrollToTop();
										login_sign_button.setState(EZProgressButton.STATE.ERROR);
									}
									// Re-enables after both a zero and a non-zero response code.
									login_sign_button.setEnabled(true);
								}

								@Override
								public void onFailure() {
									login_sign_button.setState(EZProgressButton.STATE.ERROR);
									login_sign_button.setEnabled(true);
								}

								@Override
								public void onCommunicationStarted() {
									login_sign_button.setState(EZProgressButton.STATE.LOADING);
								}
							});
				}
			}
		}
	};

	/**
	 * Keeps the mode in step with the credentials. Any text in username or password switches to
	 * login and both empty switches back to sign-up, while during sign-up it always stays in
	 * sign-up. It also clears the username error on every edit.
	 */
	private TextWatcher textwatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
			Log.v(TAG, "afterTextChanged: " + s);
			if (isSigningUpNow || (username.length() <= 0 && password.length() <= 0))
				showSignUpButton();
			else
				showLoginButton();
			val_username.setError(null);
		}
	};
	private TextInputLayout val_username;
	private TextInputLayout val_password;
	private TextInputLayout val_conf_password;
	private TextInputLayout val_email;
	private TextInputLayout val_name;
	private View signup_fields;
	/**
	 * False until username or password receives text; together with isSigningUpNow it selects the
	 * button's action.
	 */
	private boolean isToLogin = false;
	/**
	 * True while the sign-up form is open; set from BUNDLE_START_SIGNUP or by the first press,
	 * cleared by clearFields.
	 */
	private boolean isSigningUpNow = false;
	private TextView warning_text;

	/**
	 * Inserts each icon at index 1 followed by a 5 dp spacer, so later buttons land before earlier
	 * ones. Example: [A, B] becomes [A, icon, spacer, B], and a second call gives [A, icon2,
	 * spacer, icon, spacer, B]. Needs onCreateView to have set buttonsContainer.
	 */
	public void addSocialLoginButton(Context context, int iconResID, View.OnClickListener listener) {
		View space = new View(context);
		space.setLayoutParams(new ViewGroup.LayoutParams((int) CommonAuxiliary.convertDpToPixel(5f, context), 1));
		ImageView view = new ImageView(context);
		view.setBackgroundResource(iconResID);
		view.setOnClickListener(listener);
		view.setLayoutParams(new ViewGroup.LayoutParams((int) getResources().getDimension(R.dimen.social_button_size),
				(int) getResources().getDimension(R.dimen.social_button_size)));
		buttonsContainer.addView(space, 1);
		buttonsContainer.addView(view, 1);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (CommonAuxiliary.$(ezLoginCallback))
			ezLoginCallback.onFragmentReady();
	}

	/**
	 * Forwards to errorHandlingCallback.onWarning; it scrolls nothing itself.
	 */
	public void scrollToTop() {
		if (CommonAuxiliary.$(errorHandlingCallback))
			errorHandlingCallback.onWarning();
	}

	public void setErrorHandlingCallback(ErrorHandlingCallback errorHandlingCallback) {
		this.errorHandlingCallback = errorHandlingCallback;
	}

	/**
	 * Checks every field without stopping at the first failure, so all errors show at once, and
	 * returns true only if none failed. Example: username "ab" fails the length check. A name of
	 * "Jo" fails because the pattern needs a space between two runs of at least two characters,
	 * while "Jo Ma" fits it.
	 */
	public boolean isFormValid() {
		boolean hasError = false;

		if (TextUtils.isEmpty(username.getText()) || username.getText().length() < 3) {
			val_username.setError("Username is too short");
			hasError = true;
		} else if (!Utils.matches("[a-zA-Z0-9_]{3,}", username)) {
			val_username.setError("Please use only letters and numbers");
			hasError = true;
		} else {
			val_username.setError(null);
		}

		if (TextUtils.isEmpty(password.getText()) || !Utils.matches(".{4,}", password)) {
			val_password.setError("Password is too short");
			hasError = true;
		} else
			val_password.setError(null);

		// An empty confirmation fails even when the password is empty too.
		if ((TextUtils.isEmpty(conf_password.getText()))
				|| !conf_password.getText().toString().equals(password.getText().toString())) {
			val_conf_password.setError("Passwords do not match");
			hasError = true;
		} else
			val_conf_password.setError(null);

		if (TextUtils.isEmpty(emailET.getText()) || !Utils.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]+", emailET)) {
			val_email.setError("Email is invalid");
			hasError = true;
		} else
			val_email.setError(null);

		if (TextUtils.isEmpty(name.getText()) || !Utils.matches(".{2,}\\ .{2,}", name)) {
			val_name.setError("Name is invalid");
			hasError = true;
		} else
			val_name.setError(null);
		return !hasError;
	}
}
