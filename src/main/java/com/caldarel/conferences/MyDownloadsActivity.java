/*
 * Shows the signed-in user's downloaded files in a parallax list under a header image. Tapping a
 * row opens the file, and the remove button deletes it after a confirmation dialog. init builds
 * the header and calls requireLogin, then returns before attaching the adapter if
 * $CancelLifeCycle$ is set. The adapter reads database entries on a background thread and swaps
 * its list on the UI thread. A delete removes the file on disk and its entry, then reloads the
 * list. Parallax bounds are set and parallax is enabled only in onWindowFocusChanged.
 */
package com.caldarel.conferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldarel.access.database.FilesDataSource;
import com.caldarel.statics.access.CallbackSimple;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.file.FileOpen;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.obtedor.parallaxlistview.ParallaxScollListView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_my_download)
public class MyDownloadsActivity extends EZDrawerActivity {
	private static final String TAG = "MyDownloadsActivity";
	@ViewById
	ParallaxScollListView parallaxScrollView;
	private MyDownloadsActivity this_ = this;
	private ImageView headerbg;
	private _Adapter adapter;

	@AfterViews
	public void init() {
		// Inflated with no parent and added below as the list header, so it takes list position 0.
		View header = View.inflate(this_, R.layout.my_downloads_header, null);
		headerbg = (ImageView) header.findViewById(R.id.headerbg);
		View backButton = header.findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The image is registered here but parallax stays off until onWindowFocusChanged has set
		// the view bounds.
		parallaxScrollView.setParallaxImageView(headerbg);
		parallaxScrollView.setEnabledParallax(false);

		requireLogin(getString(R.string.session_expired));
		// When login cancels the lifecycle, no header, adapter or click listener is attached.
		if ($CancelLifeCycle$) return;

		parallaxScrollView.addHeaderView(header);
		adapter = new _Adapter();
		parallaxScrollView.setAdapter(adapter);

		parallaxScrollView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the header view
				if (position != 0) {
					// Positions are shifted by one for the header, so a tap on position 3 reads
					// adapter item 2.
					FilesDataSource._DownloadedFile item = adapter.getItem(position - 1);
					try {
						// FileOpen reports an Intent through onSuccess, and that Intent is
						// started; an IOException shows a short error toast.
						FileOpen.openFile(this_, item.filePath, new CallbackSimple() {
							@Override
							public void onSuccess(Object result) {
								super.onSuccess(result);
								startActivity_((Intent) result);
							}
						});
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(this_, R.string.error, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if ($CancelLifeCycle$) return;
		if (hasFocus) {
			try {
				// The focus handler runs on every focus gain. If setViewsBounds throws, the
				// exception is printed and the enable call is skipped, so the parallax setting
				// stays as it was.
				parallaxScrollView.setViewsBounds(2);
				parallaxScrollView.setEnabledParallax(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ($CancelLifeCycle$) return;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if ($CancelLifeCycle$) return;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if ($CancelLifeCycle$) return;
	}

	/**
	 * Holds the rows for the list. files starts empty, so getCount is 0 until the first background
	 * load finishes.
	 */
	private class _Adapter extends BaseAdapter {
		private List<FilesDataSource._DownloadedFile> files = new LinkedList<>();

		public _Adapter() {
			loadData();
		}
		/**
		 * Each call starts a new thread. The field is replaced only inside runOnUiThread, so
		 * getCount and getView never read a list that is being swapped. The data source is closed
		 * in finally even if the query throws, but the exception itself is not caught.
		 */
		private void loadData() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					LoginServiceImpl login = LoginAux.getLoginService(this_);
					FilesDataSource fds = null;
					try {
						fds = new FilesDataSource(this_).open();
						// Only entries stored for the current login user id are returned.
						final List<FilesDataSource._DownloadedFile> tmp = fds.getDownloadedFiles(login.getUserId());
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								files = tmp;
								// When CommonAuxiliary.$ rejects the query result, an empty list
								// is used instead, so getCount can always call size().
								if (!CommonAuxiliary.$(files)) {
									files = new LinkedList<>();
								}
								notifyDataSetChanged();
							}
						});
					}  finally {
						if (fds!=null) {
							fds.close();
						}
					}
				}
			}).start();
		}

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public FilesDataSource._DownloadedFile getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).getIid();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final FilesDataSource._DownloadedFile item = getItem(position);
			// A new row is inflated on every call; convertView is not reused.
			View v = View.inflate(this_, R.layout.my_downloads_list_item, null);
			TextView title = (TextView) v.findViewById(R.id.title);
			TextView file_info = (TextView) v.findViewById(R.id.file_info);
			ImageView preview = (ImageView) v.findViewById(R.id.preview);
			View removeButton = v.findViewById(R.id.removeButton);
			removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog message = new AlertDialog.Builder(this_)
							.setMessage(R.string.are_you_sure_you_want_to_remove_this_item_)
							.setTitle(R.string.deleting_)
							.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The return value of delete is not checked, so the database
									// entry is removed even if the file could not be deleted.
									File file = new File(item.filePath);
									file.delete();
									FilesDataSource fds = null;
									try {
										fds = new FilesDataSource(this_).open();
										fds.removeFileEntry(item.getIid());
										// loadData reloads on its own thread with its own data
										// source, so the source opened here can be closed in
										// finally right away.
										loadData();
									}  finally {
										if (CommonAuxiliary.$(fds)) {
											fds.close();
										}
									}
								}
							})
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							})
							.create();
					message.setCancelable(true);
					message.show();
				}
			});
			title.setText(item.fileTitle);

			// A path that fails the check or is empty shows the generic error instead of a size.
			if (CommonAuxiliary.$(item.filePath) && item.filePath.length() > 0) {
				try {
					File file = new File(item.filePath);

					try {
						// Picasso builds a 100 by 100 center-cropped thumbnail. Exceptions from
						// the request are ignored so the size text is still set.
						Picasso.with(this_).load(file)
								.resize(100, 100).centerCrop().into(preview);
					} catch (Exception ex) {
						// ok to ignore
					}

					// File.length() returns 0 for a file that does not exist, so a missing or
					// empty file shows "file not found".
					if (file.length() > 0)
						file_info.setText(CommonAuxiliary.humanReadableByteCount(file.length(), true));
					else
						file_info.setText(R.string.file_not_found);

				} catch (Exception ex) {
					ex.printStackTrace();
					file_info.setText(R.string.file_not_found);
				}
			} else {
				file_info.setText(R.string.error);
			}

			return v;
		}
	}

}
