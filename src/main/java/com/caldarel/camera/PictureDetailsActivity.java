/*
 * Shows a chosen picture with a comment box limited to MAX_COMMENT_SIZE characters. On post it
 * stores the picture, comment and a destination id through AsyncDB and closes; cancel closes with
 * RESULT_CANCELED. The path and ids come from the launching intent. The destination is the map
 * point when one is given, otherwise the map id made negative. When the store finishes,
 * UnsentDataHandler is asked to run at once.
 */
package com.caldarel.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldarel.access.database.AsyncDB;
import com.caldarel.access.database.DBListener;
import com.caldarel.access.database.TBSDataSource;
import com.caldarel.access.services.UnsentDataHandler;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.squareup.picasso.Picasso;

import java.io.File;

public class PictureDetailsActivity extends Activity {

	private static final String TAG = "PictureDetailsActivity";
	public static final String BUNDLE_PICTURE_PATH = "PICTURE_PATH";
	public static final String BUNDLE_MAP_ID = "BUNDLE_MAP_ID";
	public static final String BUNDLE_MAP_POINT_ID = "BUNDLE_MAP_POINT_ID";
	private View progressbar;
	private ImageView image;
	private TextView title;
	private EditText commentET;
	private TextView numLettersLeftTV;
	private View cancelButton;
	private View postButton;
	protected String imagePath;
	private int mapID;
	/**
	 * This is -1 when the intent lacks it. postComment replaces it with the negated map id when it
	 * is not positive.
	 */
	protected int destinationMapPointId = -1;
	private PictureDetailsActivity activity = this;
	protected TextView associateTV;
	private static final int MAX_COMMENT_SIZE = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_details);

		// ********* GET values from intent
		Intent thisIntent = getIntent();
		imagePath = thisIntent.getStringExtra(BUNDLE_PICTURE_PATH);

		mapID = thisIntent.getIntExtra(BUNDLE_MAP_ID, -1);
		destinationMapPointId = thisIntent.getIntExtra(BUNDLE_MAP_POINT_ID, -1);
		// The checked condition needs a picture path and at least one positive id. With mapID 3
		// and no map point id, -1 fails the first test but 3 passes the second.
		CommonAuxiliary.check("intent items passed",
				CommonAuxiliary.$(imagePath)
						&& (destinationMapPointId > 0 || mapID > 0));

		postButton = findViewById(R.id.postButton);
		commentET = (EditText) findViewById(R.id.commentET);
		title = (TextView) findViewById(R.id.title);
		numLettersLeftTV = (TextView) findViewById(R.id.numLettersLeft);
		cancelButton = findViewById(R.id.cancelButton);
		image = (ImageView) findViewById(R.id.image);
		progressbar = findViewById(R.id.progressbar);
		associateTV = (TextView) findViewById(R.id.associateTV);

		CommonAuxiliary.check$("all views exits", postButton, progressbar,
				commentET, title, numLettersLeftTV, image, associateTV);
		// The preview is scaled to fit inside 300 by 300 pixels, keeping its aspect ratio.
		Picasso.with(activity).load(new File(imagePath)).resize(300, 300)
				.centerInside().into(image);
		postButton.setEnabled(true);
		postButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				postComment();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		numLettersLeftTV.setText("" + MAX_COMMENT_SIZE);
		commentET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int nextPossible = MAX_COMMENT_SIZE - s.length();
				if (nextPossible <= 0) {
					commentET.setText(s.subSequence(0, MAX_COMMENT_SIZE - 1));
					CommonAuxiliary.hideKeyboard(activity);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The counter shows the characters left, floored at 0, and turns red at the limit.
				// For example, 95 characters shows 5 in gray and 100 shows 0 in red.
				int numLettersLeft = MAX_COMMENT_SIZE - s.length();
				numLettersLeftTV.setText("" + Math.max(numLettersLeft, 0));
				if (numLettersLeft <= 0)
					numLettersLeftTV.setTextColor(getResources().getColor(
							R.color.red_dark));
				else
					numLettersLeftTV.setTextColor(getResources().getColor(
							R.color.gray_dark));
			}
		});
	}

	/** Associate this picture with a comment **/
	private void postComment() {
		String comment = commentET.getText().toString();
		LoginServiceImpl login = LoginAux.getLoginService(activity);
		// Worked example: with no map point id (-1) and mapID 12, the picture is stored against
		// -12.
		if (destinationMapPointId > 0) {
			uploadPicture(comment, login, destinationMapPointId);
		} else {
			destinationMapPointId = mapID * -1;
			uploadPicture(comment, login, destinationMapPointId);
		}
		// The activity closes right after handing the work to AsyncDB, without waiting for
		// onOperationFinished. The listener keeps a reference to this activity for the retry call.
		finish();
	}

	public void uploadPicture(String comment, LoginServiceImpl login,
			int mapPointID) {
		AsyncDB.addTBSImage(login.getUserId(),
				new TBSDataSource._Data_picture(imagePath, comment, mapPointID),
				this, new DBListener() {

					@Override
					public void onOperationStarted() {

					}

					// The success flag is not checked, so UnsentDataHandler also runs after a
					// failed store.
					@Override
					public void onOperationFinished(boolean success) {
						// retry now
						UnsentDataHandler.runNow(activity);
					}

					@Override
					public void onOperationFinished(boolean success,
							int insertedIID) {

					}
				});
	}

}
