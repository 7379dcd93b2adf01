/*
 * Lets the user pick a place and returns it to the caller as a _Data_result under
 * BUNDLE_SELECTED_LOCATION with RESULT_OK. Three step views are shown one at a time, and
 * currentStep records which one so that back returns from step 2 or 3 to step 1. A Places text
 * search fills the list adapter: several hits show the list, one hit is returned at once, and none
 * opens the manual form. The manual form needs a point picked in MapActivity, whose coordinates
 * come back through onActivityResult into lat and lng. Using the current location searches by the
 * last known fix, or by the first later location update, and returns the first result.
 */
package com.caldarel.conferences;

import static com.caldarel.statics.access.CommonAuxiliary.$;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldarel.access.RestJsonCall.CommunicationListener;
import com.caldarel.access.RestJsonCall.SimpleCommunicationListener;
import com.caldarel.access.gmaps.WSPlaces;
import com.caldarel.access.gmaps.WSPlaces._Data;
import com.caldarel.access.gmaps.WSPlaces._Data_geometry;
import com.caldarel.access.gmaps.WSPlaces._Data_result;
import com.caldarel.statics.access.CommonAuxiliary;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_location_picker)
public class LocationPickerActivity extends EZDrawerActivity{
	/**
	 * Result extra key under which the chosen _Data_result is returned.
	 */
	public static final String BUNDLE_SELECTED_LOCATION = "BUNDLE_SELECTED_LOCATION";
	/**
	 * Boolean extra read in init; true hides the add-manually button, and it defaults to false.
	 */
	public static final String BUNDLE_HIDE_MANUAL = "BUNDLE_HIDE_MANUAL";
	
	private static final String TAG = "LocationPickerActivity";
	/**
	 * Lets onActivityResult recognise the reply from MapActivity.
	 */
	private static final int REQUESTCODE_PICK_LOCATION = 12323;
	private LocationPickerActivity activity = this;
	@ViewById View step1;
	@ViewById View step2;
	@ViewById View step3;
	@ViewById View check_location;
	@ViewById EditText location_text;
	@ViewById ListView places_listview;
	@ViewById View add_manuallyBT;
	@ViewById EditText s3_nameET;
	@ViewById EditText s3_addressET;
	@ViewById ImageView mapIV;
	@ViewById TextView loading_location_status;
	private _Adapter adapter;
	/**
	 * Coordinates picked on the map; while both are 0, finishCustomBT treats the point as not
	 * chosen.
	 */
	private double lat;
	private double lng;
	/**
	 * Drives onBackPressed; it starts at 1, the search step.
	 */
	private int currentStep = 1;

	
	/**
	 * Runs after the views are injected, so places_listview already exists when the adapter is
	 * attached.
	 */
	@AfterViews
	void init(){
		adapter = new _Adapter();
		places_listview.setAdapter(adapter);
		
		boolean hideManualOption = getIntent().getBooleanExtra(BUNDLE_HIDE_MANUAL, false); 
		if(hideManualOption){
			add_manuallyBT.setVisibility(View.GONE);
		} else {
			add_manuallyBT.setVisibility(View.VISIBLE);
		}
	}
	
	@TextChange void location_textTextChanged(TextView tv){
		Log.i(TAG, "location_textTextChanged: "+ tv.getText());
	}
	
	
	@Click void finishCustomBT(){		
		// A 0,0 pair means no map point has come back yet, so the dialog's button opens the map
		// picker instead of finishing.
		if(lat == 0 && lng == 0){
			new AlertDialog.Builder(activity)
			.setMessage(R.string.required_map_loca)
			.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					mapIVClicked();					
				}
			})
			.create()
			.show();
		} else {
			// The result is built from the map coordinates and the typed fields; concatenating
			// with "" turns each Editable into a String.
			_Data_result result = new _Data_result();
			result.geometry = new _Data_geometry(lat, lng);
			result.name = ""+s3_nameET.getText();
			result.formatted_address = ""+s3_addressET.getText();
			finish(result);
		}
	}
	
	/**
	 * Every exit with a place goes through here, so the caller always receives RESULT_OK with the
	 * extra set.
	 */
	private void finish(_Data_result result){
		Intent intent = new Intent();
		intent.putExtra(BUNDLE_SELECTED_LOCATION, result);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Click void add_manuallyBT(){
		moveToStep3(null);
	}
	
	@Click void skipBT(){
		moveToStep3(null);
	}
	
	@Click void check_locationClicked(){
		Log.i(TAG, "check_location clicked");
		CommonAuxiliary.hideKeyboard(activity);
		// The results replace the adapter's contents before the step is chosen. For example, three
		// hits show the list in step 2, one hit finishes with that place, and zero hits open the
		// manual form prefilled with the query.
		WSPlaces.textsearch(""+location_text.getText(), new SimpleCommunicationListener(){
			@Override
			public void onSuccess(Object response) {
				super.onSuccess(response);
				_Data res = (_Data) response;
				adapter.update(res.results);
				int size = res.results.size();
				if(size>1) moveToStep2();
				else if(size==1){					
					moveToStep3(res.results.get(0));
				} else 
					moveToStep3(null);	
			}
		});
	}
	
		
	@Click void mapIVClicked(){
		Intent intent = new Intent(activity, MapActivity.class);
		intent.setAction("ACTION_PICK_LOCATION");
		
		startActivityForResult(intent, REQUESTCODE_PICK_LOCATION);
	}
	
	private void hideAllSteps(){
		step1.setVisibility(View.GONE);
		step2.setVisibility(View.GONE);
		step3.setVisibility(View.GONE);
		
	}
	
	private void moveToStep1(){
		currentStep = 1;
		hideAllSteps();
		step1.setVisibility(View.VISIBLE);
	}
	
	private void moveToStep2(){
		currentStep = 2;
		hideAllSteps();
		step2.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Depending on the check of itemClicked, this either finishes with that place or shows the
	 * manual form. The add-manually, skip and zero-hit paths pass null.
	 */
	private void moveToStep3(_Data_result itemClicked){
		currentStep = 3;
		hideAllSteps();
		if($(itemClicked)){
			finish(itemClicked);
		} else {	
			// The placeholder map is centred on 0,0 without changing the lat and lng fields, so
			// finishing still requires a map pick.
			setMap(0, 0);
			step3.setVisibility(View.VISIBLE);
			s3_nameET.setText(""+location_text.getText());
		}
	}
	
	/**
	 * Picasso loads a Google static map image with a blue marker at the given point into mapIV.
	 */
	private void setMap(double lat, double lng){
		String url = "https://maps.googleapis.com/maps/api/staticmap?zoom=13&size=600x300&maptype=roadmap&markers=color:blue%7C"+lat+","+lng;
		Picasso.with(activity).load(url).into(mapIV);
	}
	
	
	@ItemClick void places_listviewItemClicked(_Data_result itemClicked){
		moveToStep3(itemClicked);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful reply from the map picker updates the point; a missing extra defaults
		// to 0.
		if(requestCode==REQUESTCODE_PICK_LOCATION && resultCode==RESULT_OK){
			lat = data.getDoubleExtra("BUNDLE_LAT", 0);
			lng = data.getDoubleExtra("BUNDLE_LNG", 0);
			setMap(lat, lng);
		}
		
	}
	
	@Override
	public void onBackPressed() {
		// The default case covers step 1, which leaves the activity.
		switch(currentStep){
		default: 
			super.onBackPressed();
			break;
		case 2: moveToStep1(); break;
		case 3 : moveToStep1(); break;
		}
	}
	
	/**
	 * A background tap acts like back.
	 */
	public void bgClicked(View v){
		onBackPressed();
	}

	@Click void use_current_location(){
		loading_location_status.setText(getString(R.string.waiting_location_signal));
		loading_location_status.setVisibility(View.VISIBLE);
		CommonAuxiliary.displayPromptForEnablingGPS(this, false);
		startLocationUpdates();

		// If a last known fix passes the check it is used now; otherwise the flag makes
		// onLocationChanged use the next update.
		Location lastKnownLocation = getLastKnownLocation();
		if($(lastKnownLocation))
			finishWithPosition(lastKnownLocation);
		else 
			finishWithNextLocationUpdate = true;
		
	}

	private void finishWithPosition(Location lastKnownLocation){
		Log.v(TAG, "#location finishWithPosition "+lastKnownLocation);
		// The query is the fix as "lat,lng" text, for example "45.1,7.6". Only a non-empty result
		// list moves on, to its first entry.
		WSPlaces.textsearch(lastKnownLocation.getLatitude()+","+lastKnownLocation.getLongitude(), new CommunicationListener() {

			@Override
			public void onUnableToConnect() {
				onFailure();
			} 

			@Override
			public void onSuccess(Object response) {
				if(!$(response)){
					onFailure();
					return;
				} else {
					// Appended to the loading message that onCommunicationStarted set.
					loading_location_status.append(" OK");

					Log.v(TAG, "#location onSuccess textSearch "+response);
					_Data data = (_Data) response;
					List<_Data_result> results = data.results;
					if($(results) && results.size() > 0)
						moveToStep3(results.get(0));
				}
			}

			@Override
			public void onFailure() {
			}

			@Override
			public void onCommunicationStarted() {
				loading_location_status.setText(getString(R.string.loading_place_status));
				Log.v(TAG, "#location loading place info");

			}
		});
	}



	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		// A place search starts only when an update was awaited, and only once.
		if(!finishWithNextLocationUpdate) return;
		// The flag is cleared before the search starts, so later updates do not start more
		// searches.
		finishWithNextLocationUpdate = false;
		finishWithPosition(location);
	}

	private boolean finishWithNextLocationUpdate = false;	
	
	/**
	 * Holds a copy of the latest search results for places_listview. getView inflates a new row on
	 * every call and fills in the name, the address and the icon loaded by Picasso.
	 */
	private class _Adapter extends BaseAdapter{
		private List<_Data_result> list = new ArrayList<>();

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public _Data_result getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			_Data_result item = getItem(position);
			View v = View.inflate(activity, R.layout.places_item, null);
			TextView addressTV = (TextView) v.findViewById(R.id.addressTV);
			ImageView iconIV = (ImageView) v.findViewById(R.id.iconIV);
			TextView nameTV = (TextView) v.findViewById(R.id.nameTV);
			
			addressTV.setText(item.formatted_address);
			nameTV.setText(item.name);
			Picasso.with(activity).load(item.icon).into(iconIV);
			return v;
		}
		
		public void update(List<_Data_result> list){
			// Copying the list means later changes to the response list do not reach the rows
			// already shown.
			this.list = new ArrayList<_Data_result>(list);
			notifyDataSetChanged();
		}
	}
}
