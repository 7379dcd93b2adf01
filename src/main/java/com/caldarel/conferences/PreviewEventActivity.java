/*
 * Lets the user preview an event by its map id, which comes from a text field, a scanned QR code,
 * or a fixed id for the demo button. Every path ends in previewMap. For a positive id it stores
 * the id under "previewMapID" in the default shared preferences and sets the inherited item to a
 * map with that id. It then opens StoreItemActivity and finishes. Any other id shows an alert
 * instead.
 */
package com.caldarel.conferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldarel.access.services.WSMap;
import com.caldarel.conferences.store.StoreItemActivity;
import com.caldarel.statics.access.CommonAuxiliary;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.squareup.picasso.Picasso;

public class PreviewEventActivity extends EZDrawerActivity{
	
	private static final String TAG = "PreviewEventActivity";
	private final PreviewEventActivity this_ = this;
	private EditText map_id_input;
	private TextView preview_demo_button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_event);
		
		ImageView bg1 = (ImageView) findViewById(R.id.bg1);
		Picasso.with(this).load(R.drawable.bg1).resize(200, 200).centerCrop().into(bg1);
		
		map_id_input = (EditText) findViewById(R.id.map_id_input);
		View preview_button = findViewById(R.id.preview_button);
		preview_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Appending "" turns the Editable into a String. The fallback -1 is rejected by
				// previewMap because it is not positive.
				int mapID = CommonAuxiliary.tryParseInt( map_id_input.getText()+"", -1);
				previewMap(mapID);
			}
		});
		
		View qrcode_scan_button = findViewById(R.id.qrcode_scan_button);
		qrcode_scan_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The scan result comes back through onActivityResult.
				IntentIntegrator integrator = new IntentIntegrator(this_); 
				integrator.initiateScan();					
			}
		});
		
		preview_demo_button = (TextView) findViewById(R.id.preview_demo_button);
		preview_demo_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The button shows a loading label until previewMap restores its text.
				preview_demo_button.setText(R.string.loading_);
				// The demo passes a fixed positive id, so this path always opens the store screen.
				previewMap(321);
			}
		});
	}
	
	private void previewMap(int mapID){
		if(mapID>0){
			this_.item = new WSMap._Data();
			this_.item.id = mapID;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this_.getApplicationContext());
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("previewMapID", this_.item.id);
			// commit writes synchronously, so the id is stored before StoreItemActivity is
			// started.
			editor.commit();
			
			preview_demo_button.setText(R.string.preview_demo_event);
			// open the store item screen to show the previewed event
			Intent intent = new Intent(this_, StoreItemActivity.class);
			startActivity(intent);
			this_.finish();
		}else{
			new AlertDialog.Builder(this_)
			.setTitle(R.string.invalid_event_id_title)
			.setMessage(R.string.invalid_event_id_description)
			.setCancelable(false)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				// OK only dismisses the dialog; the user stays on this screen to try again.
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create().show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    // Only a successful scan from the ZXing integrator is handled; cancelled scans and other
	    // request codes are ignored.
	    if(requestCode == IntentIntegrator.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
	    	IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
	        int previewMapID = CommonAuxiliary.tryParseInt(intentResult.getContents(), -1);
	        previewMap(previewMapID);
	    }
	}
}
