/*
 * Plain activity that only shows the QR code reader layout, with no logic of its own.
 */
package com.caldarel.conferences;

import android.app.Activity;
import android.os.Bundle;

public class QRCodeReaderActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode_reader);
	}
	
	
}
