/*
 * Edits the title and body of a note, saving it locally and handing it back to the caller. init
 * loads the note from the BUNDLE_NOTE extra or creates a blank note and inserts it asynchronously
 * to get its local iid. Every text change copies both fields into item and sets the result with
 * the note. While resumed, a receiver takes the server id sent back after sync for the note with
 * the same iid; onPause unregisters it and saves the note locally if anything changed.
 */
package com.caldarel.conferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import com.caldarel.access.database.NotesDataSource;
import com.caldarel.access.services.WSNotes;
import com.caldarel.statics.access.CallbackSimple;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_edit_note)
public class EditNoteActivty extends EZDrawerActivity
{
	/**
	 * One key for the incoming note extra, the result data and the sync broadcast extra.
	 */
	public static final String BUNDLE_NOTE = "BUNDLE_NOTE";
	public static final int RESULTCODE_NOTE_CHANGED = 1235;
	private static final String TAG = "EditNoteActivty";
	@ViewById
	EditText noteTitle;
	@ViewById
	TextView status;
	@ViewById
	EditText noteBody;
	private EditNoteActivty this_ = this;

	/**
	 * The note being edited, shared by the text watcher, the receiver, the insert callback and
	 * onPause.
	 */
	private WSNotes._Data item;
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			WSNotes._Data updated = (WSNotes._Data) intent.getSerializableExtra(BUNDLE_NOTE);
			// Notes are matched by local iid, because the server id is what this broadcast
			// delivers.
			if (CommonAuxiliary.$(updated) && updated.iid == item.iid)
			{
				item.id = updated.id;
				Log.v(TAG, "#note current note serverID updated: " + item.id);
			}
		}
	};
	/**
	 * Set on the first edit and never cleared, so onPause saves only when the user has typed.
	 */
	private boolean somethingChanged = false;
	private TextWatcher textChangedListener = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			somethingChanged = true;
			if (!CommonAuxiliary.$(item))
				item = new WSNotes._Data();
			// Appending "" turns the Editable into a String so the note can be put into the Intent
			// as a Serializable extra.
			item.note = noteBody.getText() + "";
			item.title = noteTitle.getText() + "";

			Intent data = new Intent();
			data.putExtra(BUNDLE_NOTE, item);
			// The result is reset on every edit, so the caller receives the note as it was at the
			// last change whichever way the screen is closed.
			setResult(RESULTCODE_NOTE_CHANGED, data);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}


	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Without setIntent, initIntent would read the extra of the first intent again.
		setIntent(intent);
		initIntent();
	}

	private void initIntent()
	{
		item = (WSNotes._Data) getIntent().getSerializableExtra(BUNDLE_NOTE);
		Log.v(TAG, "init intent for #note " + item);
		if (CommonAuxiliary.$(item))
		{
			noteTitle.setText(item.title);
			noteBody.setText(item.note);
		} else
		{
			//saving before edit..
			item = new WSNotes._Data();
			item.mapID = getMap().id;
			LoginServiceImpl user = LoginAux.getLoginService(this_);
			NotesDataSource.add_async(this_, user.getUserId(), item, getMap().id, new CallbackSimple()
			{
				@Override
				public void onSuccess(Object response)
				{
					super.onSuccess(response);
					// The insert callback must deliver the new local id as an Integer, or this
					// cast throws.
					int insertedIID = (int) response;
					item.iid = insertedIID;
					Log.v(TAG, "#note created with iid: " + item.iid);
				}
			});
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Create intent filter to receive serverID of notes when synced back..
		IntentFilter filter = new IntentFilter("com.caldarel.access.actions.BROADCAST_ACTION_UPDATE_SERVER_ID");
		// Register the broadcast receiver
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);

	}

	@AfterViews
	void init()
	{
		initIntent();

		noteTitle.addTextChangedListener(textChangedListener);
		noteBody.addTextChangedListener(textChangedListener);

		// The cursor goes to the body when the title already has text, otherwise to the title.
		CommonAuxiliary.showKeyboard(this_, noteTitle.length() > 0 ? noteBody : noteTitle);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Paired with the registration in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(receiver);

		// A note whose insert has not yet returned an iid cannot be updated, so the edits are only
		// logged here.
		if (item.iid < 0)
			Log.wtf(TAG, "#note PROBLEM.. saving note without IID @onPause");
		else
		{
			if (somethingChanged)
				NotesDataSource.update_async(this_, item.iid, item, new CallbackSimple()
				{
					@Override
					public void onSuccess(Object response)
					{
						super.onSuccess(response);
						Log.i(TAG, "#notes note iid=" + item.iid + " serverID=" + item.id + " saved locally");
					}
				});
		}
	}

	@Click
	void backButtonClicked()
	{
		// Closing saves nothing here; the result was set while typing and onPause does the save.
		finish();
	}

	@Click
	void doneButton()
	{
		finish();
	}
}
