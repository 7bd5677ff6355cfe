/*
 * Date entry screen that adds a real-time checkbox. On OK it stores the real-time flag in WelvoNix
 * and, when the box is checked, stores the offset between the chosen date and now so the clock
 * runs on from the chosen moment.
 */
package com.welvonix;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import sylelor.forms.Date_Input_Class;
import sylelor.utils.AstroUtils;
import sylelor.utils.DateTimeUtils;

public class Date_Input extends Date_Input_Class {

	CheckBox realTime;
	
	@Override
	public void initViews() {
		TAG = "WelvoNix";
		// The locale is forced before super.initViews so the views built there use the chosen
		// language; any failure is only logged.
		try {
			if (!WelvoNix.currentLanguage.equals("0")) {
				if (!AstroUtils.locale.getLanguage().equals(getString(R.string.language))) {
					// Change locale if it differs from the resource language
					Configuration config = new Configuration();
					config.locale = AstroUtils.locale;
				    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
					Log.d(TAG, "Date Input: Change Locale language: "+config.locale.getLanguage()+"\n   "+getBaseContext().getResources().getDisplayMetrics().toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.initViews();
		setTitle(getString(R.string.date_name));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Restores the checkbox state written in onSaveInstanceState.
        if (savedInstanceState != null) {
        	// Restore the real-time checkbox state
        	realTime.setChecked(savedInstanceState.getBoolean("realTime"));
        }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("realTime", realTime.isChecked());
	}

	@Override
	public void okBtnClick(View view) {
		// Take over the real-time setting
		WelvoNix.realTime = realTime.isChecked();
		if (realTime.isChecked()) {
			// Offset in days; a chosen date 1.5 days ahead of now gives 1.5, which the AR timer
			// adds to the current time.
			WelvoNix.timeShift = julDat-DateTimeUtils.nowJulDat();
		}
		super.okBtnClick(view);
	}

	@Override
	public void createExtraButtons() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.LL01);
		realTime = new CheckBox(this);
		realTime.setText(getString(R.string.realTime));
		realTime.setChecked(WelvoNix.realTime);
		ll.addView(realTime);
	}
}
