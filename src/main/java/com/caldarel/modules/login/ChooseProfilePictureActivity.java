/*
 * Lets the user take or pick a profile photo, previews it, and on save uploads it in the
 * background while reporting progress in a notification. MediaManager drives the camera or gallery
 * and needs onActivityResult forwarded to it; its listener stores the chosen image and shows a 300
 * by 300 Picasso preview. saveClicked starts FixImageRotationThread and finishes the activity at
 * once. That thread shows a notification on the UI thread, rotates the image file if its
 * orientation needs it, then uploads the file and posts each upload event back to the UI thread to
 * update the same notification.
 */
package com.caldarel.modules.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSUpload;
import com.caldarel.camera.MediaManager;
import com.caldarel.modules.notifications.EZNotification;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ChooseProfilePictureActivity extends Activity {
    private static final String TAG = "ChooseProfilePictureActivity";
    /**
     * Explicit reference to this activity, used inside anonymous classes and the upload thread,
     * which keep working after finish().
     */
    private ChooseProfilePictureActivity activity = this;
    private MediaManager mediaManager;
    private ImageView cover;
    private View saveButton;
    private View skipButton;
    /**
     * Set when an image is chosen; saveClicked and the upload thread read its original file path.
     */
    protected ChosenImage chosenImage;
    private View progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_profile_picture);
        cover = (ImageView) findViewById(R.id.cover);
        saveButton = findViewById(R.id.saveButton);
        progressBar = findViewById(R.id.progressBar);
        skipButton = findViewById(R.id.skipButton);

        mediaManager = new MediaManager(this, false);
        mediaManager.overrideListener(new ImageChooserListener() {
            @Override
            public void onImageChosen(final ChosenImage image) {
                activity.chosenImage = image;
                // Views may only be changed on the UI thread, so the preview work is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Picasso.with(ChooseProfilePictureActivity.this.activity).
                                load(new File(image.getFilePathOriginal())).resize(300, 300).
                                into(cover, new Callback() {
                            @Override
                            public void onSuccess() {
                                // A successful preview offers Save and hides Skip; onError below
                                // reverses this so the user can only skip.
                                saveButton.setVisibility(View.VISIBLE);
                                cover.setVisibility(View.VISIBLE);
                                skipButton.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                saveButton.setVisibility(View.GONE);
                                cover.setVisibility(View.GONE);
                                skipButton.setVisibility(View.VISIBLE);

                            }
                        });

                    }
                });

            }

            @Override
            public void onError(String reason) {
                Log.e(TAG, "Error loading image");

            }
        });

    }

    public void takePicture(View v) {
        mediaManager.takePicture();
    }

    public void choosePicture(View v) {
        mediaManager.chooseImage();
    }

    public void saveClicked(View v) {
        LoginAux.getLoginService(activity);
        // The activity closes right away; the upload continues on this thread and reports only
        // through the notification.
        new FixImageRotationThread(chosenImage.getFilePathOriginal()).start();
        finish();
    }

    private class FixImageRotationThread extends Thread {

        private EZNotification notif;
        private String fpath;

        public FixImageRotationThread(String fpath) {
            this.fpath = fpath;
        }
        @Override
        public void run() {
            super.run();
            // The notification is created on the UI thread, and every later update is posted to
            // the same UI queue after this task, so notif is set before any of them run.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notif = new EZNotification
                        (EZNotification.getNewNotificationID(), getString(R.string.syncronizing_), "", "",
                                R.drawable.ez_top, null);
                    notif.setSilent(true);
                    notif.show(activity);
                    notif.updateTitle(getString(R.string.notif_upload_prof_pic));
                    notif.updateText(getString(R.string.processing_image));
                    notif.setBigImageLocal(activity, new File(chosenImage.getFilePathOriginal()));
                    notif.updateProgress(0, true);
                }
            });

            try {
                // A zero angle means no decode or rewrite is done, which avoids loading the full
                // bitmap for images already upright.
                int angle = CommonAuxiliary.getAngleToRotatePicture(new File(fpath));
                Log.v(TAG, "angle is " + angle);

                if (angle != 0) {
                    Bitmap bt = BitmapFactory.decodeFile(fpath);
                    // The rotation is given the same path the upload reads below.
                    CommonAuxiliary.rotateAndSaveBitmap(fpath, angle, bt);
                }

            }
            catch (OutOfMemoryError e) {
                e.printStackTrace();
                System.gc();
            }
            catch (Exception e) {
                // Any other failure in the rotation step is logged and the upload still goes
                // ahead.
                e.printStackTrace();
            }

            final LoginServiceImpl login = LoginAux.getLoginService(activity);
            WSUpload.userPhotoUpload(new File(chosenImage.getFilePathOriginal()),
                    login.getUserId(), login.getToken(), new RestJsonCall.SimpleCommunicationListener() {
                // Read and written only inside UI-thread tasks; repeated values are skipped, for
                // example reports of 42, 42, 43 give two notification updates.
                private int lastProgress = -1;
                @Override
                public void onCommunicationStarted() {
                    super.onCommunicationStarted();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Sets the notification's large image again once the upload has
                            // started.
                            notif.setBigImageLocal(activity, new File(chosenImage.getFilePathOriginal()));

                        }
                    });
                }

                @Override
                public void onSuccess(Object response) {
                    super.onSuccess(response);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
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
                            // On failure the progress bar is removed and the title and text are
                            // replaced with an error asking to try again later.
                            notif.hideProgressBar();
                            notif.updateTitle(getString(R.string.problem_uploading_profile_picture));
                            notif.updateText(getString(R.string.try_again_later));
                        }
                    });
                }

                @Override
                public void updateProgress(final int progress) {
                    super.updateProgress(progress);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (lastProgress != progress) {
                                lastProgress = progress;
                                // The text shows the percentage, for example 42 gives "42%", and
                                // the bar moves to the same value in determinate mode.
                                notif.updateText(progress + "%");
                                notif.updateProgress(progress, false);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera and gallery results come back here and must reach MediaManager, or the chooser
        // listener is never called.
        mediaManager.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Leaves without choosing a picture; nothing is uploaded.
     */
    public void skip(View v) {
        finish();
    }
}
