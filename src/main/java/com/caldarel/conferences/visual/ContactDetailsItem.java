/*
 * Shows one contact attribute as a row with a type label, its value and action buttons chosen from
 * the value's form. After construction, init binds the attribute, fills the inflated layout and
 * wires the buttons. The button handlers then read the stored attribute and launch dial, SMS,
 * email or browser intents through the hosting EZDrawerActivity, so the view's context must be
 * that activity.
 */
package com.caldarel.conferences.visual;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSUser;
import com.caldarel.conferences.EZDrawerActivity;
import com.caldarel.conferences.R;
import com.caldarel.statics.access.CommonAuxiliary;

public class ContactDetailsItem extends FrameLayout {
	private static final String TAG = "ContactDetailsItem";
	/**
	 * Set by init and read by each of the four action handlers, so none of them may run before
	 * init.
	 */
	private WSUser._UserAttributes item;
	private ViewGroup buttonContainer;
	private View separatorV;
	private static enum DATA_TYPE {
		EMAIL,
		SITE,
		PHONE,
		UNKNWON
	}
	
	public ContactDetailsItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ContactDetailsItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContactDetailsItem(Context context) {
		super(context);
	}
	
	public void init(final WSUser._UserAttributes data) {
		item = data;
		View v = inflate(getContext(), R.layout.contact_detail_item, this);
		TextView value = (TextView) v.findViewById(R.id.value);
		View callButton = v.findViewById(R.id.callButton);
		View smsButton = v.findViewById(R.id.smsButton);
		View sendEmailButton = v.findViewById(R.id.sendEmailButton);
		v.findViewById(R.id.saveButton);
		View webButton = v.findViewById(R.id.webButton);
		buttonContainer = (ViewGroup) v.findViewById(R.id.buttonContainer);
		separatorV = v.findViewById(R.id.separatorV);
		TextView typeView = (TextView) v.findViewById(R.id.type);
		// A row whose data fails this check stays inflated but empty.
		if(CommonAuxiliary.$(data)) {
			// A value that fails the check, is empty or reads "need to add" is overwritten on the
			// passed object itself with the localized unknown text, so the caller's attribute
			// changes too.
			if(!CommonAuxiliary.$(data.value) || data.value.length() <= 0 || data.value.equals("need to add"))
				data.value = getContext().getString(R.string.unknown);
			value.setText(data.value);
			WSMap.ATTR_TYPE type = WSMap.ATTR_TYPE.parse(data.type);
			// When the type string does not parse, the row keeps its value but shows no type label
			// and no buttons.
			if(!CommonAuxiliary.$(type)) {
				Log.e(TAG, "unknown type for " + data.value + "(" + data.type +")");
				buttonContainer.setVisibility(GONE);
				separatorV.setVisibility(GONE);
			} else {
				typeView.setText(type.s());
				// The buttons offered depend only on the form of the value, not on the parsed
				// attribute type.
				DATA_TYPE dataType = getDataType(data.value);
				switch(dataType) {
				case EMAIL:
					sendEmailButton.setVisibility(VISIBLE);
					sendEmailButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							sendEmailButton();
						}
					});
					break;
				case PHONE:
					smsButton.setVisibility(VISIBLE);
					callButton.setVisibility(VISIBLE);
					smsButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							smsButton();
						}
					});
					callButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							callButton();
						}
					});
					break;
				case SITE:
					webButton.setVisibility(VISIBLE);
					webButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							webButton();
						}
					});
					break;
				// A value that looks like none of the three forms gets no buttons, and the
				// separator is removed with them.
				default:
					buttonContainer.setVisibility(GONE);
					separatorV.setVisibility(GONE);
					break;
				}
			}
		}
	}

	/**
	 * Tests the patterns in the order email, web address, phone and returns the first match, so a
	 * string that two patterns accept counts as the earlier kind.
	 */
	public static DATA_TYPE getDataType(String string) {
		if(Patterns.EMAIL_ADDRESS.matcher(string).matches())
			return DATA_TYPE.EMAIL;
		else if(Patterns.WEB_URL.matcher(string).matches())
			return DATA_TYPE.SITE;
		else if(Patterns.PHONE.matcher(string).matches())
			return DATA_TYPE.PHONE;
		return DATA_TYPE.UNKNWON;
	}

	public void saveButton() {
	}

	public void smsButton() {
		Uri uri = Uri.parse("smsto:" + item.value);
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		((EZDrawerActivity)getContext()).startActivity_(intent);
	}

	/**
	 * Opens the dialer with the number filled in rather than placing the call.
	 */
	public void callButton() {
		((EZDrawerActivity) getContext()).startActivity_(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", item.value + "", null)));
	}

	public void sendEmailButton() {
		((EZDrawerActivity) getContext()).startActivity_(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", item.value + "", null)));
	}

	private void webButton() {
		String url = item.value;
		if (!url.startsWith("http"))
			url = "http://" + url;
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		((EZDrawerActivity) getContext()).startActivity_(browserIntent);
	}

}
