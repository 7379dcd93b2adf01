/*
 * Admin screen for publishing a PDF or ZIP proceeding file under a title for the current map, and
 * for listing and deleting published ones. A file is picked through the FileChooser activity;
 * onActivityResult keeps the path and swaps the select button for the publish button, whose click
 * validates the title and uploads. The adapter loads existing proceedings as soon as it is built.
 * The manage button switches from the upload container to the manage container, and the back
 * button or system back key switches back.
 */
package com.caldarel.conferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.ralrorix.android.filechooser.FileChooser;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSProceedings;
import com.caldarel.conferences.visual.EZLoadingView;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.ui.EZProgressButton;
import com.kbeanie.imagechooser.api.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_admin_proceedings)
public class AdminProceedingsActivity extends AdminGeneralActiivty {
    @ViewById EditText p_title;
    @ViewById EZProgressButton p_send_file;
    @ViewById View p_selectFileButton;
    @ViewById ListView lv;
    @ViewById TextView p_filename;
    @ViewById EZLoadingView loading;
    @ViewById View p_manage;
    @ViewById View container_manage;
    @ViewById View container_upload;
    @ViewById TextView p_manageTV;
    @ViewById EZLoadingView manage_loading;
    @ViewById TextInputLayout val_title;

    private static final String TAG = "AdminProceedi.";
    /**
     * onActivityResult matches this code to recognise a file-chooser result.
     */
    private static final int REQUESTCODE_FILE_SELECT_CODE = 18235;
    private _Adapter adapter;
    /**
     * Lets the anonymous listeners pass the activity as a Context.
     */
    private AdminProceedingsActivity this_ = this;
    /**
     * Undoes p_manage: the same two toggles flip the containers back and the back button is
     * hidden. The View argument is never read, so onBackPressed passes null.
     */
    private View.OnClickListener closeManageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CommonAuxiliary.toggleVisibleGone(container_manage);
            CommonAuxiliary.toggleVisibleGone(container_upload);
            hideBackButton();
        }
    };

    @AfterViews
    void init() {
        super.init(getString(R.string.proceedings));
        // Created here, after view injection, because the constructor shows both loading views and
        // starts the request at once.
        adapter = new _Adapter();
        lv.setAdapter(adapter);
        // Keeps the scrolling parent from taking the gesture so the list scrolls on its own;
        // returning false still hands the event to the ListView.
        lv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                lv.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        manage_loading.setStyle(EZLoadingView.STYLE.BLUE);
        manage_loading.setProgressVisible(false);
        loading.setStyle(EZLoadingView.STYLE.BLUE);
        loading.setProgressVisible(false);
        manage_loading.setScaleX(0.6F);
        manage_loading.setScaleY(0.6F);
        removePadding();

        p_send_file.setText(R.string.publish, EZProgressButton.STATE.NORMAL);
        // A failure while tinting the title field is printed and ignored, and the screen still
        // opens.
        try {
            p_title.setHintTextColor(getResources().getColor(R.color.gray_brand));
            p_title.getBackground().setColorFilter(getResources().getColor(R.color.blue_brand), PorterDuff.Mode.SRC_ATOP);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Click
    void p_selectFileButton() {
        showFileChooser();
    }

    @Click
    void p_filename() {
        showFileChooser();
    }

    /**
     * The chooser receives .pdf and .zip through the filterFileExtension extra and returns the
     * chosen path in fileSelected.
     */
    private void showFileChooser() {
        Intent intent = new Intent(this, FileChooser.class);
        ArrayList<String> extensions = new ArrayList<String>();
        extensions.add(".pdf");
        extensions.add(".zip");
        intent.putStringArrayListExtra("filterFileExtension", extensions);
        startActivityForResult(intent, REQUESTCODE_FILE_SELECT_CODE);
    }

    @Click
    void p_manage() {
        Log.i(TAG, "p_manage");
        CommonAuxiliary.toggleVisibleGone(container_manage);
        CommonAuxiliary.toggleVisibleGone(container_upload);
        showBackButton(closeManageClickListener);
    }

    @Override
    public void onBackPressed() {
        // While the manage list is open, back returns to the upload form instead of leaving the
        // screen.
        if (CommonAuxiliary.isVisible(container_manage))
            closeManageClickListener.onClick(null);
        else
            super.onBackPressed();
    }

    /**
     * Path from the last accepted chooser result; p_send_file uploads the file at this path.
     */
    private String selectedProceedingPath = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUESTCODE_FILE_SELECT_CODE:
                // A cancelled choice is ignored and the previous selection stays. The shown name
                // is the part after the last slash, so a/b/talk.pdf shows talk.pdf; with no slash,
                // lastIndexOf gives -1 and the whole path shows.
                if (resultCode == RESULT_OK) {
                    selectedProceedingPath = data.getStringExtra("fileSelected");
                    if (CommonAuxiliary.$(selectedProceedingPath)) {
                        String fname = selectedProceedingPath.substring(selectedProceedingPath.lastIndexOf('/') + 1);
                        p_filename.setText(fname);
                        p_send_file.setVisibility(View.VISIBLE);
                        p_selectFileButton.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Click
    void p_send_file() {
        if(!isFormValid()){
            Log.e(TAG, "Form is INVALID");
            return;
        }
        p_title.setEnabled(true);
        p_send_file.setState(EZProgressButton.STATE.LOADING);
        Log.v(TAG, "uploading proceeding: " + p_title.getText());
        // On success the button shows the success state and the activity finishes one second later
        // so that state can be seen. A lost connection goes to onFailure, which shows the error
        // state.
        WSProceedings.upload(new File(selectedProceedingPath), LoginAux.getLoginService(this_), "" + p_title.getText(), getMap().id,
                new RestJsonCall.CommunicationListener() {
                    @Override
                    public void onUnableToConnect() {
                        onFailure();
                    }

                    @Override
                    public void onCommunicationStarted() {
                    }

                    @Override
                    public void onSuccess(Object response) {
                        p_send_file.setState(EZProgressButton.STATE.SUCCESS);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 1000);
                    }

                    @Override
                    public void onFailure() {
                        p_send_file.setState(EZProgressButton.STATE.ERROR);
                    }
                });

    }

    /**
     * Checks only the title. Empty gives the invalid-title error, and fewer than five characters
     * after trimming gives the minimum-length error: "  abc  " trims to three and fails, while
     * "Intro" passes. Any previous error is cleared on success.
     */
    private boolean isFormValid() {
        boolean hasError = false;
        if (TextUtils.isEmpty(p_title.getText())) {
            val_title.setError(getString(R.string.invalid_title_proceeding));
            hasError = true;
        } else if (p_title.getText().toString().trim().length() < 5) {
            val_title.setError(getString(R.string.use_5_character_minimum));
            hasError = true;
        } else
            val_title.setError(null);

        return !hasError;
    }

    /**
     * Lists the map's published proceedings, starting empty, so nothing shows until the request
     * started in the constructor succeeds. On failure the spinners are hidden and the list stays
     * empty.
     */
    private class _Adapter extends BaseAdapter {

        private List<WSProceedings._Data> procs = new ArrayList<>();

        public _Adapter() {
            manage_loading.setVisibility(View.VISIBLE);
            loading.setVisibility(View.VISIBLE);
            WSProceedings.get(this_, LoginAux.getLoginService(this_), getMap().id, new RestJsonCall.CommunicationListener() {
                @Override
                public void onUnableToConnect() {
                    onFailure();
                }

                @Override
                public void onCommunicationStarted() {
                }

                @Override
                public void onSuccess(Object response) {
                    // The manage button and its count appear only when at least one proceeding
                    // exists; 3 results fill n_published_manage with "3".
                    WSProceedings._Data[] res = (WSProceedings._Data[]) response;
                    if (res.length > 0) {
                        p_manageTV.setText(getString(R.string.n_published_manage, "" + res.length));
                        p_manage.setVisibility(View.VISIBLE);
                    } else {
                        p_manage.setVisibility(View.GONE);
                    }
                    // Copied into an ArrayList because Arrays.asList returns a fixed-size list and
                    // the remove in getView would throw UnsupportedOperationException.
                    procs = new ArrayList<>(Arrays.asList(res));
                    loading.setVisibility(View.GONE);
                    manage_loading.setVisibility(View.GONE);
                    notifyDataSetChanged();
                }

                @Override
                public void onFailure() {
                    loading.setVisibility(View.GONE);
                    manage_loading.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public int getCount() {
            return procs.size();
        }

        @Override
        public WSProceedings._Data getItem(int position) {
            return procs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).id;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final WSProceedings._Data item = getItem(position);
            View v = View.inflate(this_, R.layout.admin_proceedings_item, null);
            TextView name = (TextView) v.findViewById(R.id.name);
            TextView subtitle = (TextView) v.findViewById(R.id.subtitle);
            View removeButton = v.findViewById(R.id.removeButton);
            name.setText(item.name);
            String ext = FileUtils.getFileExtension(item.url);
            if (CommonAuxiliary.$(ext))
                subtitle.setText(ext);

            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for confirmation first; both the cancel button and dismissing the
                    // dialog leave the list unchanged.
                    new AlertDialog.Builder(this_)
                            .setMessage(getString(R.string.proceeding_remove, item.name))
                            .setTitle(R.string.removing_proceeding_)
                            .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The removal request has no listener, and the row leaves the
                                    // list at once without waiting for the response.
                                    WSProceedings.removeProceeding(this_, LoginAux.getLoginService(this_), getMap().id, item.id, null);
                                    procs.remove(item);
                                    notifyDataSetChanged();
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setCancelable(true)
                            .show();
                }
            });
            return v;
        }
    }
}
