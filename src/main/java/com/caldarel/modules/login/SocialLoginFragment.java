/*
 * Logs a user in to the server through social networks. The fragment creates or reuses a
 * SocialNetworkManager, registers itself as listener on each initialized network, and wires four
 * buttons. Each button either starts a network login or, when that network is already connected,
 * goes straight to onLoginSuccess. onLoginSuccess reads the network's access token and passes it
 * to sendToServer, which calls WSLogin behind a blocking progress dialog. A server code of 3 leads
 * to a username prompt that resends with the typed name, other positive codes fail, and otherwise
 * the session is stored and the SocialCallback is told.
 */
package com.caldarel.modules.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSLogin;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.login.ASNService;
import com.caldarel.statics.login.LoginAux;
import com.github.torvotia.asne.core.SocialNetwork;
import com.github.torvotia.asne.core.SocialNetworkException;
import com.github.torvotia.asne.core.SocialNetworkManager;
import com.github.torvotia.asne.core.listener.OnLoginCompleteListener;
import com.github.torvotia.asne.core.listener.OnRequestDetailedSocialPersonCompleteListener;
import com.github.torvotia.asne.core.listener.OnRequestSocialPersonCompleteListener;
import com.github.torvotia.asne.core.persons.SocialPerson;
import com.github.torvotia.asne.facebook.FacebookSocialNetwork;
import com.github.torvotia.asne.linkedin.LinkedInSocialNetwork;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Social networks login buttons fragment.
 * <p/>
 * After login is completed, it sends the login info to the server.
 */
public class SocialLoginFragment extends Fragment implements
        OnLoginCompleteListener, OnRequestSocialPersonCompleteListener, OnRequestDetailedSocialPersonCompleteListener,
        SocialNetworkManager.OnInitializationCompleteListener {

    /**
     * Tag under which the SocialNetworkManager is added to the fragment manager, so a later
     * onCreateView can find and reuse that manager rather than add a second one.
     */
    public static final String SOCIAL_NETWORK_TAG = "SocialIntegrationMain.SOCIAL_NETWORK_TAG";

    private final static String TAG = "SocialLoginFragment";

    /**
     * Request code used for login to linkedin.
     */
    public static final int REQUEST_CODE_LINKEDIN_LOGIN = 872;

    /**
     * Set from getActivity() in onCreateView and used later to inflate views, build dialogs and
     * call WSLogin, so those steps need onCreateView to have run first.
     */
    private Context context;

    /**
     * Manager of social networks
     */
    private SocialNetworkManager snManager;

    /**
     * Button for linked in login
     */
    private View linkedinBT;
    /**
     * Container for google plus button
     */
    private View googleBT;
    /**
     * Container for twitter button
     */
    private View twitterBT;
    /**
     * Container for facebook button
     */
    private View facebookBT;

    /**
     * Ez cloud login button
     */
    private View ezlogin_button;

    /**
     * Used to send back results of login
     */
    private SocialCallback callback;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is intentionally not saved.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View root = inflater.inflate(R.layout.login_buttons_fragment, container, true);
        context = getActivity();

        // Reuses a manager fragment already added under SOCIAL_NETWORK_TAG; networks are created
        // and the initialization listener is set only when a new manager is made here.
        snManager = (SocialNetworkManager) getFragmentManager().findFragmentByTag(SOCIAL_NETWORK_TAG);
        if (snManager == null) {
            snManager = new SocialNetworkManager();
            getFragmentManager().beginTransaction().add(snManager, SOCIAL_NETWORK_TAG).commit();
            // The add transaction's commit runs asynchronously, so the manager initializes later
            // and then calls onSocialNetworkManagerInitialized on this fragment.
            snManager.setOnInitializationCompleteListener(this);
            // A SocialNetworkException from either constructor is caught and dropped, so that
            // network is not added and the next one is still tried.
            try {
                LinkedInSocialNetwork liNetwork = new LinkedInSocialNetwork(this, "YOUR_LINKEDIN_CLIENT_ID", "YOUR_LINKEDIN_CLIENT_SECRET", "http://localhost:9000/linkedin/auth", "r_emailaddress+r_basicprofile");
                snManager.addSocialNetwork(liNetwork);
            } catch (SocialNetworkException e) {
            }

            try {
                ArrayList<String> fbScope = new ArrayList<String>();
                fbScope.addAll(Arrays.asList("public_profile, email"));
                FacebookSocialNetwork fbNetwork = new FacebookSocialNetwork(this, fbScope);
                snManager.addSocialNetwork(fbNetwork);
            } catch (SocialNetworkException e) {
            }

        }
        initButtons(root);
        return root;
    }

    /**
     * Every listener follows one rule. It looks up the network by its LoginAux.SERVICE_TYPE id. If
     * the network is not connected it calls requestLogin, whose result later arrives through
     * onLoginSuccess or onError. If a session is already open it calls onLoginSuccess directly, so
     * the token is sent again without a new login.
     */
    private void initButtons(View root) {
        linkedinBT = root.findViewById(R.id.linkedin_button);
        linkedinBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialNetwork socialNetwork = snManager.getSocialNetwork(LoginAux.SERVICE_TYPE.LINKED_IN.getId());
                if (!socialNetwork.isConnected()) {
                    socialNetwork.requestLogin();
                } else {
                    onLoginSuccess(LoginAux.SERVICE_TYPE.LINKED_IN.getId());
                }
            }
        });
        googleBT = root.findViewById(R.id.google_button);
        googleBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialNetwork socialNetwork = snManager.getSocialNetwork(LoginAux.SERVICE_TYPE.GOOGLE_PLUS.getId());
                if (!socialNetwork.isConnected()) {
                    socialNetwork.requestLogin();
                } else {
                    onLoginSuccess(LoginAux.SERVICE_TYPE.GOOGLE_PLUS.getId());
                }
            }
        });
        twitterBT = root.findViewById(R.id.twitter_button);
        twitterBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialNetwork socialNetwork = snManager.getSocialNetwork(LoginAux.SERVICE_TYPE.TWITTER.getId());
                if (!socialNetwork.isConnected()) {
                    socialNetwork.requestLogin();
                } else {
                    onLoginSuccess(LoginAux.SERVICE_TYPE.TWITTER.getId());
                }
            }
        });
        facebookBT = root.findViewById(R.id.facebook_button);
        facebookBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialNetwork socialNetwork = snManager.getSocialNetwork(LoginAux.SERVICE_TYPE.FACEBOOK.getId());
                Log.v(TAG, "facebook button clicked. is Connected? " + socialNetwork.isConnected());
                if (!socialNetwork.isConnected()) {
                    socialNetwork.requestLogin();
                } else {
                    onLoginSuccess(LoginAux.SERVICE_TYPE.FACEBOOK.getId());
                }
            }
        });
    }

    /**
     * Any error from any network request is reported to the callback as a failed login.
     */
    @Override
    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
        Log.v(TAG, "onError id: " + socialNetworkID + " errorMessage: " + errorMessage);
        showLoginFailedMessage();
    }

    /**
     * Person requests are only logged; the login flow never uses the person data.
     */
    @Override
    public void onRequestDetailedSocialPersonSuccess(int socialNetworkID, SocialPerson socialPerson) {
        Log.v(TAG, "onRequestDetailedSocialPersonSuccess");
    }

    @Override
    public void onRequestSocialPersonSuccess(int socialNetworkId, SocialPerson socialPerson) {
        Log.v(TAG, "onRequestSocialPersonSuccess");
    }

    /**
     * Reached both from the network's login listener and directly from the button handlers. For
     * the LinkedIn id the network is cast to LinkedInSocialNetwork before reading its token;
     * otherwise the token comes from the base SocialNetwork. No username is known yet, so null is
     * sent for it.
     */
    @Override
    public void onLoginSuccess(int socialNetworkID) {
        Log.v(TAG, "onLoginSuccess: " + socialNetworkID);
        SocialNetwork socialNetwork = snManager.getSocialNetwork(socialNetworkID);
        // use the linkedin request token
        String token;
        if (LoginAux.getASNType(socialNetworkID) == LoginAux.SERVICE_TYPE.LINKED_IN) {
            token = ((LinkedInSocialNetwork) socialNetwork).getAccessToken().token;
            Log.i(TAG, "using linkedin request token");
        } else
            token = socialNetwork.getAccessToken().token;

        LoginAux.SERVICE_TYPE asnType = LoginAux.getASNType(socialNetworkID);
        sendToServer(socialNetwork, token, asnType, null);
    }

    /**
     * Send account login data to server
     */
    public void sendToServer(final SocialNetwork socialNetwork, final String token, final LoginAux.SERVICE_TYPE asnType, String username) {
        // Calls WSLogin.serviceLoginGeneric with the token, service type and username. The
        // username is null on the first attempt and a typed name when coming from askNewUsername.
        // Every UI step goes through getActivity().runOnUiThread, so the fragment must still be
        // attached when the results arrive.
        Log.i(TAG, "sendToServer");
        WSLogin.serviceLoginGeneric(context, token, asnType, -1d, -1d, username, new RestJsonCall.SimpleCommunicationListener() {
            // Created in onCommunicationStarted and dismissed by the result handlers, which relies
            // on onCommunicationStarted having run before them.
            private AlertDialog progress;

            @Override
            public void onCommunicationStarted() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View v = View.inflate(context, R.layout.loading_dialog, null);
                        progress = new AlertDialog.Builder(getActivity()).setView(v).create();
                        // Not cancelable, so it stays on screen until a result handler dismisses
                        // it.
                        progress.setCancelable(false);
                        progress.show();
                    }
                });
            }

            @Override
            public void onSuccess(Object response) {
                final WSLogin._Data data = (WSLogin._Data) response;
                Log.v(TAG, "serviceLoginResponse: " + response);
                // A code above zero means the server reported an error, while zero or below counts
                // as success. For example, code 3 opens the username prompt, code 1 goes to
                // onFailure, and code 0 completes the login.
                if (data.code > 0) {
                    // there were errors
                    // if username is already in use, prompt for new username
                    if (data.code == 3) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                                askNewUsername(socialNetwork, token, asnType, data);
                            }
                        });
                    } else
                        onFailure();
                } else {
                    // Runs on the thread that delivered onSuccess, before the UI block below. It
                    // fires only for a new account, and onLoginConfirmed follows in both cases.
                    if (CommonAuxiliary.$(callback) && data.isNewAccount)
                        callback.onAccountCreated(asnType.toString());

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Records the service used and stores the server's user id and access
                            // token in ASNService. It then closes the dialog and notifies
                            // onLoginConfirmed, so the callback fires after the session is stored.
                            LoginAux.loginUsing(asnType, getActivity());
                            ASNService.getInstance(getActivity()).setData(data.userID, data.access_token);
                            progress.dismiss();
                            loginConfirmed(asnType);
                        }
                    });
                }
            }

            // Also called from onSuccess for error codes other than 3. It reports onLoginFailed
            // and closes the dialog.
            @Override
            public void onFailure() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoginFailedMessage();
                        progress.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Ask for new username when the user exists
     */
    private void askNewUsername(final SocialNetwork socialNetwork, final String token, final LoginAux.SERVICE_TYPE asnType, final WSLogin._Data lastData) {
        // The prompt reuses the same network, token and service type, and lastData is not read. A
        // confirmed non-empty name resends the request, which can lead back here if the server
        // again returns code 3. Cancel only closes the dialog and sends no callback.
        Log.v(TAG, "askNewUsername");
        final EditText et = new EditText(context);
        et.setHint("username");
        new AlertDialog.Builder(context).setMessage(getString(R.string.social_username_exists, asnType.toString()))
                .setView(et)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.sign_up, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Appending "" turns the Editable text into a String.
                        String newUsername = et.getText() + "";
                        // An empty name sends nothing.
                        if (newUsername.length() > 0) {
                            sendToServer(socialNetwork, token, asnType, newUsername);
                            dialog.dismiss();
                        }
                    }
                }).create().show();
    }

    /**
     * Triggered when we're sure the login was fine
     */
    private void loginConfirmed(LoginAux.SERVICE_TYPE asnType) {
        // Guarded by CommonAuxiliary.$(callback); the service type's toString is passed as the
        // service name.
        Log.i(TAG, "loginConfirmed");
        if (CommonAuxiliary.$(callback)) {
            callback.onLoginConfirmed(asnType.toString());
        }
    }

    /**
     * Show login failed message
     */
    private void showLoginFailedMessage() {
        // Uses the same guard, and no detail of the error is passed on.
        if (CommonAuxiliary.$(callback)) {
            callback.onLoginFailed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the request and result codes, then hands them to the superclass.
        Log.v(TAG, "onActivityResult: " + requestCode + ", " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSocialNetworkManagerInitialized() {
        Log.v(TAG, "onSocialNetworkManagerInitialized");
        // Registers this fragment as login, person and detailed-person listener on each network
        // the manager reports as initialized. Without this, login results would not reach
        // onLoginSuccess or onError.
        for (SocialNetwork socialNetwork : snManager.getInitializedSocialNetworks()) {
            socialNetwork.setOnLoginCompleteListener(this);
            socialNetwork.setOnRequestCurrentPersonCompleteListener(this);
            socialNetwork.setOnRequestDetailedSocialPersonCompleteListener(this);
        }
    }

    /**
     * Set the callback that receives the login results.
     */
    public void setSocialCallback(SocialCallback callback) {
        // The field is read each time a notification fires, so a callback set after a request has
        // started still receives that request's result.
        this.callback = callback;
    }

    /**
     * Callback used when this fragment's login work is done
     */
    public interface SocialCallback {
        /**
         * Fired when an account was created on the server
         */
        void onAccountCreated(String serviceName);

        /**
         * Fired when the login was confirmed
         */
        void onLoginConfirmed(String serviceName);

        /**
         * Fired when the login failed
         */
        void onLoginFailed();
    }
}
