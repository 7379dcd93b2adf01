/*
 * Lists the current user's notes for the current map, with text search, delete on long press, and
 * an editor for new or existing notes. The adapter's refresh fetches notes asynchronously and
 * reposts itself every 2000 ms, so the list keeps polling while the activity lives; onDestroy
 * removes that callback. A broadcast received between onResume and onPause also reloads the list,
 * as does a changed-note result from the editor. Search works on notFilteredlist while list holds
 * the visible rows. Polled results are dropped while search is open, so they do not replace the
 * filtered rows.
 */
package com.caldarel.conferences;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.caldarel.access.database.NotesDataSource;
import com.caldarel.access.services.UnsentDataHandler;
import com.caldarel.access.services.WSNotes;
import com.caldarel.conferences.visual.TopSearchView;
import com.caldarel.statics.access.CallbackSimple;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_notepad)
public class NotePadActivity extends EZDrawerActivity {
	private static final String TAG = "NotePadActivity";
	/**
	 * onActivityResult reloads notes only when this code comes back together with result
	 * RESULTCODE_NOTE_CHANGED.
	 */
	private static final int REQUESTCODE_NOTE = 100;
	private NotePadActivity this_ = this;
	@ViewById
	ListView notesLV;
	@ViewById
	View title;
	@ViewById
	TopSearchView topSearchView;
	private _Adapter adapter;
	/**
	 * Reloads notes when the update-server-id broadcast arrives; it is registered in onResume and
	 * unregistered in onPause.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "#note broadcast received");
			adapter.refresh();
		}
	};
	/**
	 * Row of the note last opened in the editor, or -1 when a new note is being created.
	 */
	private int lastClickedPosition;
	private AdapterView.OnItemClickListener onItemClickedListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			lastClickedPosition = position;
			WSNotes._Data item = adapter.getItem(position);
			openNoteEditor(item);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requireLogin runs before the adapter is created. If the lifecycle is cancelled, adapter
		// stays null, and the later handlers return on $CancelLifeCycle$.
		requireLogin(getString(R.string.session_expired));
		if ($CancelLifeCycle$) return;
		adapter = new _Adapter();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if ($CancelLifeCycle$) return;
		// Calls refresh again, which also restarts the 2000 ms polling chain.
		initIntent();
	}

	private void initIntent() {
		adapter.refresh();
	}

	@AfterViews
	void init() {
		if ($CancelLifeCycle$) return;
		// The first refresh starts polling before the adapter is attached to the list.
		initIntent();
		// Rows slide up over 150 ms when the list lays out its children.
		Animation anim1 = AnimationUtils.loadAnimation(this_, R.anim.slide_up);
		anim1.setDuration(150);
		LayoutAnimationController controller = new LayoutAnimationController(anim1);
		notesLV.setLayoutAnimation(controller);
		notesLV.setAdapter(adapter);
		notesLV.setOnItemClickListener(onItemClickedListener);
		notesLV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				final WSNotes._Data item = adapter.getItem(position);
				new AlertDialog.Builder(this_)
						.setTitle(R.string.delete_note_)
						.setMessage(getString(R.string.are_you_sure_you_want_to_delete_xxx, item.title))
						.setNegativeButton(R.string.deleteFUp, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// The server delete runs asynchronously with a callback that does
								// nothing extra. The row is removed locally right away, without
								// waiting for it.
								NotesDataSource.remove_async(this_, item.iid, new CallbackSimple() {
									@Override
									public void onSuccess(Object result) {
										super.onSuccess(result);
									}
								});
								// Removes the row from the visible list and from notFilteredlist.
								int current = adapter.indexOfIid(item.iid);
								if (current >= 0) adapter.remove(current);
							}
						})
						.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				return true;
			}
		});
		topSearchView.setListener(new TopSearchView.SearchListener() {
			@Override
			public void onSearchShown() {
				// While search is open, the search view takes the remaining width (width 0, weight
				// 1) and the title is hidden.
				topSearchView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				CommonAuxiliary.gone(title);
			}

			@Override
			public void onSearchHidden() {
				topSearchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				CommonAuxiliary.visible(title);
				// A null constraint makes the filter return every note in notFilteredlist.
				adapter.getFilter().filter(null);
			}

			@Override
			public void onFilterChanged(String oldFilter, String newFilter) {
				adapter.getFilter().filter(newFilter);
			}
		});
	}

	@Click
	void dashedBoxClicked() {
		lastClickedPosition = -1;
		openNoteEditor(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ($CancelLifeCycle$) return;
		// On API 33 and later the receiver is registered as not exported, so only broadcasts sent
		// from within the app reach it.
		IntentFilter filter = new IntentFilter("com.caldarel.access.actions.BROADCAST_ACTION_UPDATE_SERVER_ID");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if ($CancelLifeCycle$) return;
		unregisterReceiver(receiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the polling chain. adapter is null when login cancelled onCreate.
		if (adapter != null) adapter.pollHandler.removeCallbacks(adapter.pollRunnable);
	}

	@Click
	void backButtonClicked() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The list reloads and unsent data is pushed only when the editor returns
		// RESULTCODE_NOTE_CHANGED for this request.
		if (requestCode == REQUESTCODE_NOTE && resultCode == EditNoteActivty.RESULTCODE_NOTE_CHANGED) {
			adapter.refresh();
			UnsentDataHandler.runNow(this_);
		}
	}

	private void openNoteEditor(WSNotes._Data item) {
		Log.v(TAG, "#notes open editor for note "+(CommonAuxiliary.$(item) ? item.title : "*new*"));
		// For a new note no extra is added. Otherwise the note travels in the BUNDLE_NOTE extra.
		Intent intent = new Intent(this_, EditNoteActivty_.class);
		if (CommonAuxiliary.$(item)) {
			intent.putExtra("BUNDLE_NOTE", item);
		}
		startActivityForResultEZ(intent, REQUESTCODE_NOTE);
	}

	/**
	 * Keeps two lists. list holds the visible, possibly filtered rows; notFilteredlist holds the
	 * last full fetch that search filters from.
	 */
	private class _Adapter extends BaseAdapter implements Filterable {
		private List<WSNotes._Data> list = new ArrayList<>();
		private List<WSNotes._Data> notFilteredlist = new ArrayList<>();
		private final Handler pollHandler = new Handler();
		private final Runnable pollRunnable = new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		};

		public _Adapter() {
		}
		/**
		 * Every call replaces the pending 2000 ms repeat, so only one polling chain runs. It is
		 * removed when the activity is destroyed.
		 */
		public void refresh() {
			LoginServiceImpl login = LoginAux.getLoginService(this_);
			NotesDataSource.get_async(this_, login.getUserId(), getMap().id, new CallbackSimple() {
				@Override
				public void onSuccess(Object result) {
					super.onSuccess(result);
					// Results are dropped while search is open, so polled data cannot overwrite
					// filtered rows; the next poll after search closes fills the list again.
					if (!topSearchView.isOpen()) {
						update((List<WSNotes._Data>) result);
					}
				}
			});
			// call refresh every 2 sec
			pollHandler.removeCallbacks(pollRunnable);
			pollHandler.postDelayed(pollRunnable, 2000);
		}
		/**
		 * The callback may arrive off the UI thread, so the swap is posted to it. Both fields get
		 * their own copy, so changing one list never changes the other.
		 */
		public void update(final List<WSNotes._Data> notes) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					list = new ArrayList<>(notes);
					notFilteredlist = new ArrayList<>(notes);
					notifyDataSetChanged();
				}
			});
		}
		/**
		 * Removes by position from the visible list and by equals() from the full list, so the
		 * note also stays gone after the filter is cleared.
		 */
		public void remove(int position) {
			WSNotes._Data data = list.remove(position);
			notFilteredlist.remove(data);
			notifyDataSetChanged();
		}
		/**
		 * Linear scan over the visible rows; returns -1 when no row has the iid.
		 */
		private int indexOfIid(int iid) {
			for (int i = 0; i < list.size(); i++)
				if (list.get(i).iid == iid) return i;
			return -1;
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public WSNotes._Data getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id comes from the note's id field, while deletion matches on iid.
			return getItem(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WSNotes._Data item = getItem(position);
			View v = View.inflate(this_, R.layout.notes_list_item, null);
			TextView title = (TextView) v.findViewById(R.id.title);
			TextView subtitle = (TextView) v.findViewById(R.id.subtitle);
			title.setText(item.title);
			subtitle.setText(item.note);
			return v;
		}

		private Filter filter;

		@Override
		public Filter getFilter() {
			// A single filter is created on first use and reused.
			if (filter == null) {
				filter = new _Filter();
			}
			return filter;
		}

		class _Filter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				if (constraint == null || constraint.length() == 0) {
					// No filter implemented we return all the list
					results.values = notFilteredlist;
					results.count = notFilteredlist.size();
				} else {
					// We perform filtering operation
					List<WSNotes._Data> confResult = new ArrayList<>();

					for (WSNotes._Data note : notFilteredlist) {
						if (
								(CommonAuxiliary.$(note.title) && note.title.contains(constraint))
										||
								(CommonAuxiliary.$(note.note) && note.note.contains(constraint))) {
							confResult.add(note);
						}
					}

					results.values = confResult;
					results.count = confResult.size();
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {

				// The results are copied, so list is never the same object as notFilteredlist, and
				// remove() on one cannot change the other.
				list = new ArrayList<>((List<WSNotes._Data>) results.values);
				notifyDataSetChanged();
			}

		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open search; only a second press leaves the activity.
		if (topSearchView.isOpen()) {
			topSearchView.hideSearch();
		} else {
			super.onBackPressed();
		}
	}
}
