/*
 * Invites people by email to the current map. The field must hold one or more addresses separated
 * by semicolons, commas or spaces. They are split apart, and WSContacts.inviteByEmail is sent once
 * per address with the logged-in user's id and token and the map's image, id and title. Every
 * invitation's listener drives the same button: success clears the field, shows success and
 * returns to normal after 2 s; failure or no connection shows an error.
 */
package com.caldarel.conferences;

import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.Utils;
import com.caldarel.access.services.WSContacts;
import com.caldarel.access.services.WSMap;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.caldarel.statics.ui.EZProgressButton;

import java.util.Arrays;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.activity_admin_invite)
public class AdminInviteFragment extends Fragment {
    @ViewById
    EditText i_email;

    @ViewById
    TextInputLayout val_email;

    @ViewById
    EZProgressButton i_sendButton;

    /**
     * Static and shared by all instances; used only for the delayed reset to the normal state.
     */
    private static Handler handler = new Handler();
    private static final String TAG = "AdminBroadcastActivity";

    @AfterViews
    void init()
    {
        i_sendButton.setText(R.string.invite, EZProgressButton.STATE.NORMAL);
    }

    @Click
    void i_sendButton()
    {
        if(isFormValid())
        {
            // Appending "" turns the Editable into a String.
            String emails = i_email.getText()+"";

            LoginServiceImpl login = LoginAux.getLoginService(getActivity());
            i_sendButton.setState(EZProgressButton.STATE.LOADING);

            // The host must be an EZDrawerActivity; its current map goes into each invitation.
            WSMap._Data map = ((EZDrawerActivity)getActivity()).getMap();
            String[] splited = emails.split("[;, ]+");
            Log.v(TAG, "emails to send: "+Arrays.toString(splited)) ;
            for(String email: splited)
                WSContacts.inviteByEmail(login.getUserId(), login.getToken(), map.image, map.id, map.title, email, new RestJsonCall.CommunicationListener() {
                    @Override
                    public void onUnableToConnect() {
                        onFailure();
                    }

                    @Override
                    public void onCommunicationStarted() {

                    }

                    @Override
                    public void onSuccess(Object response) {
                        i_email.setText("");
                        i_sendButton.setState(EZProgressButton.STATE.SUCCESS);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                i_sendButton.setState(EZProgressButton.STATE.NORMAL);
                            }
                        }, 2000);
                    }

                    @Override
                    public void onFailure() {
                        i_sendButton.setState(EZProgressButton.STATE.ERROR);
                    }
                });
        }
    }

    private boolean isFormValid() {
        boolean hasError = false;
        if (TextUtils.isEmpty(i_email.getText()) || !Utils.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+([;, ]+[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+)*[;, ]*", i_email)) {
            val_email.setError("Email is invalid");
            hasError = true;
        } else {
            val_email.setError(null); //removes error
        }
        // True only when the field is non-empty and matched the pattern.
        return !hasError;
    }
}
