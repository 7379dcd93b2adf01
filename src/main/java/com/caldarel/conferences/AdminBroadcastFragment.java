/*
 * Form for an admin to broadcast a text message tied to the current map. Send checks that the text
 * is non-empty, disables the field and shows loading. After 1.5 s it shows success and asks the
 * host activity to send a WSBroadcast message built from the text and the map's id, title and
 * image. On the callback's success the button resets and the field clears after one more second;
 * on failure the button shows an error. The host must be both an EZDrawerActivity and an
 * AdminCommunicationActivity, since both casts are made.
 */
package com.caldarel.conferences;

import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.caldarel.access.services.WSBroadcast;
import com.caldarel.access.services.WSMap;
import com.caldarel.statics.access.CallbackSimple;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.ui.EZProgressButton;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.activity_admin_broadcast)
public class AdminBroadcastFragment extends Fragment {

    public static final int RESULTCODE_SEND_BROADCAST = 43592;
    public static final String BUNDLE_MESSAGE = "BUNDLE_MESSAGE";
    private static final String TAG = "AdminBroadcastActivity";
    @ViewById
    EditText b_message;

    @ViewById
    TextInputLayout val_message;

    @ViewById
    EZProgressButton b_sendButton;

    @AfterViews
    void init() {
        b_sendButton.setText(R.string.send, EZProgressButton.STATE.NORMAL);
    }

    @Click
    void b_sendButton() {
        // Needs non-null, non-empty text; otherwise the field shows the empty-message error.
        if (CommonAuxiliary.$(b_message.getText()) && b_message.getText().length() > 0) {
            val_message.setError(null); //removes error
            // Locked so the text cannot change while the send is pending.
            b_message.setEnabled(false);
            b_sendButton.setText(R.string.send, EZProgressButton.STATE.LOADING);


            // The send itself is held back 1.5 s while the loading state shows.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A fragment left or rotated away in the meantime has no activity to send
                    // through, nor views; the same holds for the reset after a success.
                    if (getActivity() == null) return;
                    b_sendButton.setText(R.string.send, EZProgressButton.STATE.SUCCESS);

                    // The host's current map supplies the id, title and image carried in the
                    // message.
                    WSMap._Data map = ((EZDrawerActivity) getActivity()).getMap();
                    // Prepending "" turns the Editable into a String.
                    WSBroadcast._Data_broadcast message = new WSBroadcast._Data_broadcast("" + b_message.getText(), map.id, map.title, map.image);
                    ((AdminCommunicationActivity) getActivity()).sendBroadcast(message, new CallbackSimple() {
                        @Override
                        public void onSuccess(Object response) {
                            super.onSuccess(response);
                            new Handler().postDelayed(new Runnable() { //give some time so the success animation can be displayed
                                @Override
                                public void run() {
                                    if (getActivity() == null) return;
                                    b_sendButton.setText(R.string.send, EZProgressButton.STATE.NORMAL);
                                    b_message.setText("");
                                    b_message.setEnabled(true);
                                }
                            }, 1000);
                        }

                        @Override
                        public void onFail(String errorMessage) {
                            super.onFail(errorMessage);
                            // On failure the typed text is kept and the field is re-enabled, so
                            // the user can send again.
                            b_sendButton.setText(R.string.send, EZProgressButton.STATE.ERROR);
                            b_message.setEnabled(true);
                        }
                    });
                }
            }, 1500);
        } else {
            val_message.setError(getString(R.string.admin_broadcast_message_is_empty));
        }
    }
}
