/*
 * Lists the current event's proceedings and downloads them one at a time or in bulk.
 * AndroidAnnotations injects the layout and the two @ViewById views, then runs init. init builds
 * the list header, wires its back, select-all and download controls, and creates the adapter,
 * whose constructor starts the web-service load. The selection is the adapter's set of row
 * positions plus the header's select-all box. updateMultiSelect reads both to switch the header
 * between the title and a green bar with a download count. Each download goes to the default
 * download folder and, on success, is recorded for the logged-in user and the event.
 */
package com.caldarel.conferences;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.Utils;
import com.caldarel.access.database.FilesDataSource;
import com.caldarel.access.services.WSProceedings;
import com.caldarel.conferences.visual.EZLoadingView;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.obtedor.parallaxlistview.ParallaxScollListView;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_my_download)
public class ProceedingsActivity extends EZDrawerActivity {
	
	private final static String TAG = "MyDownloadsActivity";
	private ProceedingsActivity this_ = this;
	@ViewById ParallaxScollListView parallaxScrollView;
	@ViewById EZLoadingView loadingView;
	private ImageView headerbg;
	private CheckBox selectAll;
	private View downloadButton;
	private View title;
	private View titleContainer;
	private TextView download_button_text;
	private _Adapter adapter;
	
	@AfterViews
	public void init(){
		// These views are looked up in the inflated header, not the activity layout, because the
		// header is added to the list with addHeaderView.
		View header = View.inflate(this_, R.layout.proceedings_header, null);
		headerbg = (ImageView) header.findViewById(R.id.headerbg);
		selectAll = (CheckBox) header.findViewById(R.id.selectAll);
		downloadButton = header.findViewById(R.id.downloadButton);
		title = header.findViewById(R.id.title);
		titleContainer = header.findViewById(R.id.titleContainer);
		download_button_text = (TextView) header.findViewById(R.id.download_button_text);
		View backButton = header.findViewById(R.id.backButton);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Redraws the rows so every row checkbox follows the select-all state, then refreshes the
		// header.
		selectAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adapter.notifyDataSetChanged();
				updateMultiSelect();
			}
		});
		downloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(TAG, "Download button clicked");
				// With select-all checked, every loaded item is downloaded whatever positions are
				// in the set.
				if (selectAll.isChecked()) {
					for (int position = 0; position < adapter.getCount(); position++) {
						downloadProceeding(adapter.getItem(position));
					}
				} else {
					for (Integer position : adapter.positionOfSelected) {
						WSProceedings._Data item =  adapter.getItem(position);
						downloadProceeding(item);
					}
				}
				// Both parts of the selection are reset once the downloads start; clearSelected
				// also redraws the rows and updates the header.
				selectAll.setChecked(false);
				adapter.clearSelected();
				Toast.makeText(this_, R.string.downloading_, Toast.LENGTH_LONG).show();
			}
		});
		
		loadingView.setStyle(EZLoadingView.STYLE.BLUE);
		loadingView.setProgressVisible(false);
		parallaxScrollView.setParallaxImageView(headerbg);
		// Parallax stays off until onWindowFocusChanged has set the view bounds.
		parallaxScrollView.setEnabledParallax(false);
		parallaxScrollView.addHeaderView(header);
		adapter = new _Adapter();
		parallaxScrollView.setAdapter(adapter);
	}
	
	//need the window focus to read the dimensions of the views.
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on every focus gain, so the bounds are set again each time.
		if(hasFocus)
		try {
			parallaxScrollView.setViewsBounds(2.0);
			parallaxScrollView.setEnabledParallax(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void updateMultiSelect(){
		if(adapter.someSelected()){
			// The count is the whole list while select-all is checked, otherwise the number of
			// checked rows, so 2 ticked rows give "(2)".
			download_button_text.setText(getString(R.string.download_selected) + " (" + (selectAll.isChecked()?adapter.getCount():adapter.positionOfSelected.size()) + ")");
			downloadButton.setVisibility(View.VISIBLE);
			title.setVisibility(View.GONE);
			titleContainer.setBackgroundColor(getResources().getColor(R.color.green));
		}else{
			downloadButton.setVisibility(View.GONE);
			title.setVisibility(View.VISIBLE);
			titleContainer.setBackgroundColor(getResources().getColor(R.color.white));
		}
	}
	
	private void downloadProceeding(final WSProceedings._Data item){
		// The extension is taken from the last path segment and keeps the dot, so a URL ending in
		// "a.pdf" gives ".pdf". A segment without a '.' gives no extension.
		int dot = item.url.lastIndexOf(".");
		// For example, ".../v1.2/file" has its last dot before its last slash and gets "". A URL
		// with neither character compares -1 with -1 and also gets "".
		String extension = dot > item.url.lastIndexOf("/") ? item.url.substring(dot) : "";
		// The id and name together form the file name, so proceedings with the same name but
		// different ids get different files.
		final String filePath = Utils.getDefaultDownloadFolder("proceeding "+item.id + "_" + item.name + extension);
		Log.i(TAG, "Downloading proceeding +"+item.url+"+ to '" + filePath + "'");
		
		Utils.Callback callback = new Utils.Callback() {
			public void onSuccess(File f) {
				LoginServiceImpl login = LoginAux.getLoginService(this_);
				// Records the file for the current user and event, with a description naming the
				// proceeding and the event title.
				FilesDataSource.add_downloadedFile_async(this_,login.getUserId(),getMap().id, getMap().title , "Proceeding: "+item.name + " ("+getMap().title+")", filePath);
			}
			public void onFailure() {}
		};
		
		Utils.downloadFile(this_, item.url, filePath, item.name ,callback, MyDownloadsActivity_.class);
	}

	
	private class _Adapter extends BaseAdapter{
		private List<WSProceedings._Data> files = new LinkedList<WSProceedings._Data>();
		/**
		 * Holds row positions into files, not item ids.
		 */
		private Set<Integer> positionOfSelected = new HashSet<Integer>();
		public _Adapter(){
			// Loading starts as soon as init creates the adapter; rows appear when the response
			// arrives.
			loadData();
		}
		public void clearSelected() {
			positionOfSelected.clear();
			notifyDataSetChanged();
			updateMultiSelect();
		}
		
		private void loadData() {
			LoginServiceImpl login = LoginAux.getLoginService(this_);
			WSProceedings.get(this_, login, getMap().id, new RestJsonCall.CommunicationListener() {

				@Override
				public void onSuccess(final Object response) {
					// The response array is added and the list refreshed inside runOnUiThread, so
					// the list data and views change on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							WSProceedings._Data[] res = (WSProceedings._Data[]) response;
							for (WSProceedings._Data p : res) {
								files.add(p);
							}
							loadingView.setVisibility(View.GONE);
							notifyDataSetChanged();
						}
					});
				}

				@Override
				public void onFailure() {
					loadingView.setVisibility(View.GONE);
				}

				@Override
				public void onUnableToConnect() {
					// A failed connection is handled like a failed call: the loading view is
					// hidden and the list stays empty.
					onFailure();
				}

				@Override
				public void onCommunicationStarted() {
					loadingView.setVisibility(View.VISIBLE);
				}
			});
		}
		@Override
		public int getCount() {
			return files.size();
		}
		public boolean someSelected() {
			return selectAll.isChecked() || positionOfSelected.size()>0;
		}
		@Override
		public WSProceedings._Data getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).id;
		}
		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final WSProceedings._Data item = getItem(position);
			// A new row is inflated on every call and convertView is ignored, so each row's
			// listeners and checkbox state are rebuilt from the adapter's state.
			convertView = View.inflate(this_, R.layout.proceedings_item, null);
			TextView title = (TextView) convertView.findViewById(R.id.title);
			View downloadButton = convertView.findViewById(R.id.downloadButton);
			ImageView view = (ImageView) convertView.findViewById(R.id.icon);
			final CheckBox selected = (CheckBox) convertView.findViewById(R.id.downloadCheckbox);
			selected.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean checked = selected.isChecked();
					if(checked){
						// Set has only remove(Object), so the position is boxed and removed as a
						// value, not as an index.
						positionOfSelected.add(position);
					}else{
						positionOfSelected.remove(position);
					}
					updateMultiSelect();
				}
			});
			
			downloadButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.v(TAG, "download clicked");
					
					downloadProceeding(item);
					Toast.makeText(this_, R.string.downloading_, Toast.LENGTH_LONG).show();
				}
			});
			
			title.setText(item.name);
			// A row shows as checked while select-all is on, even when its position is not in the
			// set.
			selected.setChecked(selectAll.isChecked() || positionOfSelected.contains(position));
			// Even positions are white and odd ones grayed, giving alternating row colors.
			int i = position%2==0?R.color.white:R.color.white_grayed;
			convertView.setBackgroundColor(getResources().getColor(i));
			return convertView;
		}
	}
}
