/*
 * Collects a conference's title, description and cover image for one step of a multi-step flow and
 * reports to a host through Callback. A MediaManager opens the camera or gallery when the cover
 * button or the preview area is tapped. Its result comes back through onActivityResult, and the
 * chosen image is stored and drawn by showPreview as a card with the image and the current title.
 * A TextWatcher keeps that card's title in step with the title field. The next button checks both
 * text fields, then requires an image, and only then calls dataValidated, after which the host
 * reads the values through the getters.
 */
package com.caldarel.conferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldarel.camera.MediaManager;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Date;

import static com.caldarel.statics.access.CommonAuxiliary.$;

public class ConferenceBasicInfoFragment extends Fragment {
    private static final String TAG = "ConferenceBasi.";

    private TextView nextButton;
    private View prevButton;

    private MediaManager mediaManager;
    /**
     * Set from the chooser listener on the UI thread and null until an image is picked; while
     * null, the next step is blocked and getImagePath returns null.
     */
    private ChosenImage choosenImage;
    private View chooseCoverButton;
    private ViewGroup preview_container;
    private View previewIndicator;
    /**
     * Created by showPreview, so it is null until the first image is chosen, and the title watcher
     * has nothing to update before that.
     */
    private TextView preview_title;

    private EditText titleET, descriptionET;
    private TextInputLayout val_title, val_description;

    /**
     * Optional host listener; every call to it in this class is guarded first.
     */
    private Callback callback;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The chooser gives its result through the listener set here rather than through a return
        // value.
        mediaManager = new MediaManager(getActivity(), true);
        mediaManager.overrideListener(new ImageChooserListener() {
            @Override
            public void onImageChosen(final ChosenImage image) {
                Log.i(TAG, "onImageChosen: Success");
                // Posted to the UI thread because showPreview creates and changes views;
                // runOnUiThread runs it at once if already on that thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        choosenImage = image;
                        showPreview();
                    }
                });
            }

            @Override
            public void onError(String reason) {
                // A failed pick is only logged; the stored image and the preview stay as they
                // were.
                Log.i(TAG, "onImageChosen: onError");
            }
        });

        View v = inflater.inflate(R.layout.fragment_conference_basic_info, container, false);

        nextButton = (TextView) v.findViewById(R.id.nextButton);
        chooseCoverButton = v.findViewById(R.id.chooseCoverButton);

        nextButton.setOnClickListener(nextButtonClicked);

        prevButton = v.findViewById(R.id.prevButton);
        prevButton.setOnClickListener(prevButtonClicked);

        preview_container = (ViewGroup) v.findViewById(R.id.preview_container);
        previewIndicator = v.findViewById(R.id.previewIndicator);

        val_title = (TextInputLayout) v.findViewById(R.id.val_title);
        val_description = (TextInputLayout) v.findViewById(R.id.val_description);

        titleET = (EditText) v.findViewById(R.id.titleET);
        descriptionET = (EditText) v.findViewById(R.id.description);

        titleET.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            // Copies each edit into the preview card's title so the card shows what is being
            // typed.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ($(preview_title))
                    preview_title.setText(""+s);
            }
        });



        chooseCoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaManager.choosePictureOrGallery();
            }
        });

        // Tapping the preview starts the chooser again, so the user can replace the cover.
        preview_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaManager.choosePictureOrGallery();
            }
        });

        return v;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "ConferenceBasicInfoFragment onActivityResult");

        super.onActivityResult(requestCode, resultCode, data);
        mediaManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a card from the list_item_map layout showing the chosen cover and the current title,
     * puts it in the preview container, and reports the image path to the host.
     */
    private void showPreview() {
        View v = View.inflate(getActivity(), R.layout.list_item_map, null);

        ImageView cover = (ImageView) v.findViewById(R.id.cover);

        preview_title = (TextView) v.findViewById(R.id.title);
        TextView date = (TextView) v.findViewById(R.id.date);
        View boughtMap = v.findViewById(R.id.boughtMap);

        // Loads the original file scaled to 400x400 and center-cropped, so the cover fills its
        // square view.
        Picasso.with(getActivity())
                .load(new File(choosenImage.getFilePathOriginal()))
                .resize(400, 400)
                .centerCrop()
                .into(cover);

        boughtMap.setVisibility(View.VISIBLE);

        // Concatenating with "" turns the Editable into a String.
        String titleStr = "" + titleET.getText();
        Date startDate = null;

        if ($(titleStr))
            preview_title.setText(titleStr);
        else
            preview_title.setVisibility(View.GONE);


        if ($(startDate)) {
            date.setText(DateFormat.format("EE, d MMMM yyyy", startDate));
        }
        else {
            date.setText("day month year");
        }


        // The old card is removed first, so picking again replaces the preview instead of adding a
        // second card.
        preview_container.removeAllViews();
        preview_container.addView(v);

        previewIndicator.setVisibility(View.VISIBLE);
        // Passes the original file path of the new cover to the host.
        if ($(callback)) callback.imageSelected(choosenImage.getFilePathOriginal());
    }

    /**
     * Returns the chosen file's original path, or null when no image has been picked.
     */
    public String getImagePath() {
        if ($(choosenImage) && $(choosenImage.getFilePathOriginal()))
            return choosenImage.getFilePathOriginal();
        else
            return null;
    }

    public String getTitle() {
        return (""+titleET.getText());
    }

    public String getDescription() {
        return (""+descriptionET.getText());
    }


    /**
     * Checks run in order: the text fields first, then the cover, and the host hears only when
     * both pass.
     */
    private View.OnClickListener nextButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isFormValid()) {
                Log.e(TAG, "Form is INVALID");
            } else if (!$(choosenImage)){
                // The dialog only informs; its OK button just closes it and the user stays on this
                // step.
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.please_choose_a_cover_image_for_your_conference_)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {}
                        }).create().show();
            }
            else {
                if ($(callback)) callback.dataValidated();
            }
        }
    };

    private View.OnClickListener prevButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ($(callback)) callback.prev();
        }
    };

    /**
     * Validates input fields and returns true if form is valid.
     */
    private boolean isFormValid() {
        // Both fields are always checked, so title and description errors can show together. For
        // example, a title of "  abc " is not empty but trims to 3 characters and gets the
        // 5-character error, while "Hello" passes and clears any earlier error.
        boolean hasError = false;

        if (TextUtils.isEmpty(titleET.getText())) {
            val_title.setError(getString(R.string.error_empty_field));
            hasError = true;
        } else if (titleET.getText().toString().trim().length() < 5) {
            val_title.setError(getString(R.string.use_5_character_minimum));
            hasError = true;
        } else {
            val_title.setError(null);
        }

        if (TextUtils.isEmpty(descriptionET.getText())) {
            val_description.setError(getString(R.string.error_empty_field));
            hasError = true;
        } else if (descriptionET.getText().toString().trim().length() < 5) {
            val_description.setError(getString(R.string.use_5_character_minimum));
            hasError = true;
        } else {
            val_description.setError(null);
        }

        return !hasError;
    }

    /**
     * Implemented by the host: dataValidated after a passing next tap, prev for the back button,
     * and imageSelected with the file path each time a cover is shown.
     */
    public interface Callback {
        void dataValidated();
        void prev();
        void imageSelected(String imagePath);
    }
}
