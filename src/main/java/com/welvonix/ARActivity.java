/*
 * Fills the inherited fields of the augmented-reality base screen from WelvoNix's shared static
 * state and from localized strings, and it does so before super.onCreate so the base class finds
 * them already set. On resume it reapplies the chosen locale and computes the magnetic declination
 * for the observer's position at the current time. In real-time mode it also starts a timer that
 * recalculates the time and the planet positions every 30 seconds on the UI thread. On pause it
 * stops that timer and saves the averaging size and the ecliptic flag to the preferences file
 * named in prefsName.
 */
package com.welvonix;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.GeomagneticField;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import java.util.Timer;
import java.util.TimerTask;

import sylelor.forms.ARActivity_Class;
import sylelor.forms.ARSettings;
import sylelor.utils.ARView;
import sylelor.utils.AstroUtils;
import sylelor.utils.DateTimeUtils;

/**
 * Augmented reality screen for WelvoNix. It copies the shared state and localized labels held
 * in WelvoNix into the inherited fields, then persists the AR settings when paused.
 */
public class ARActivity extends ARActivity_Class{

	/**
	 * Used both as the first delay and as the repeat period of the timer, so the first
	 * recalculation runs 30 s after resume, not at once.
	 */
	static final long updateIntervalMillis = 30000;	// 30 sec. interval for augmented reality display refresh / recalc of planets

	/**
	 * Non-null only while a schedule is running; startTimer sets it and stopTimer clears it.
	 */
	Timer timer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		TAG = "WelvoNix";
		Log.d(TAG, "ARActivity. onCreate");
		locale = WelvoNix.currentLocale;
		// The locale is forced only when a language is set and its value is not "0".
		if (WelvoNix.currentLanguage != null && !WelvoNix.currentLanguage.equals("0")) {
			// Compares AstroUtils.locale with the language the loaded resources declare; updating
			// the base context's configuration makes the getString calls below return text in
			// WelvoNix.currentLocale.
			if (!AstroUtils.locale.getLanguage().equals(getString(R.string.language))) {
				// Change locale if it differs from the resource language
				Configuration config = new Configuration();
				config.locale = WelvoNix.currentLocale;
			    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
			}
		}
		prefsName = "WelvoNixSettings";
		// Labels are stripped of line breaks (and §) to fit one line; with labels Az and Alt,
		// azimuth 123.4 and altitude -5.2 format as "Az 123°,  Alt  -5°".
		String Az = getString(R.string.LineAz).replace("\n", "").trim();
		String Alt = getString(R.string.LineAlt).replace("\n", "").replace("§", "").trim();
		AZI_ELE_STRING = Az + " %3.0f°,  " + Alt + " %+3.0f°";
		// Takes a snapshot of the main screen's observer, time and planet state; tdt is later
		// overwritten by the timer task.
		obsLocation = WelvoNix.obsLocation;
		tdt = WelvoNix.tdt;
		timeZone = WelvoNix.timeZoneHrs;
		azimFromNorth = WelvoNix.azimFromNorth;
		orbElem = WelvoNix.orbElem;
		planet = WelvoNix.planet;
		dateTimePattern = WelvoNix.out2Pattern;
		// Index 0 holds the rise azimuth and index 1 the set azimuth.
		azimutRise = WelvoNix.azimuts[0];
		azimutSet = WelvoNix.azimuts[1];
		planetsList = getResources().getTextArray(R.array.planets_array);
		ShortNorth = getString(R.string.ShortNord);
		ShortEast = getString(R.string.ShortEast);
		ShortSouth = getString(R.string.ShortSouth);
		ShortWest = getString(R.string.ShortWest);
		// Compound direction labels put east/west first for zh resources (NE = East+North) and
		// north/south first otherwise (NE = North+East).
		if (getString(R.string.language).startsWith("zh")) {		// Chinese/Taiwanese
			ShortNE = ShortEast + ShortNorth;
			ShortSE = ShortEast + ShortSouth;
			ShortSW = ShortWest + ShortSouth;
			ShortNW = ShortWest + ShortNorth;
		} else {
			ShortNE = ShortNorth + ShortEast;
			ShortSE = ShortSouth + ShortEast;
			ShortSW = ShortSouth + ShortWest;
			ShortNW = ShortNorth + ShortWest;
		}
		riseStrg = getString(R.string.Rise).replace("\n", "").replace(":", "").trim();
		setStrg = getString(R.string.Set).replace("\n", "").replace(":", "").trim();
		calibToast = getString(R.string.CalibToast);
		calibDialogStrg = getString(R.string.Calib)+":\n"+getString(R.string.CalibInstruction);
		okStrg = getString(R.string.OK);
		cancelStrg = getString(R.string.Abort);
		doNotMove = getString(R.string.doNotMove);
		
		// Must come after all fields above are assigned so the base onCreate uses them.
		super.onCreate(savedInstanceState);
		
		// These static labels are read by the ARSettings screen.
		ARSettings.TAG = "WelvoNix";
		ARSettings.settings_name = getString(R.string.settings_name);
		ARSettings.Settings_ARAverage = getString(R.string.Settings_ARAverage);
		ARSettings.Settings_ARAvComm = getString(R.string.Settings_ARAvComm);
		ARSettings.Settings_ViewAngle = getString(R.string.Settings_ViewAngle);
		ARSettings.Settings_GetViewAngle = getString(R.string.Settings_ViewAngle);
		ARSettings.shiftFactorTxt = getString(R.string.shiftFactorTxt);
		ARSettings.Settings_Ecliptic = getString(R.string.Settings_Ecliptic);
	}

	@Override
	protected void onResume() {
		// Set the correct locale language
		super.onResume();
		// A failure while switching locale is only logged, so the rest of onResume still runs.
		try {
			if (!WelvoNix.currentLanguage.equals("0")) {
				if (!AstroUtils.locale.getLanguage().equals(getString(R.string.language))) {
					// Change locale if it differs from the resource language
					Configuration config = new Configuration();
					config.locale = WelvoNix.currentLocale;
					getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Declination is stored in radians and falls back to 0 if the location is missing or the
		// field cannot be built.
		try {
			GeomagneticField geomagField = new GeomagneticField((float) WelvoNix.obsLocation.getLatitude(), (float) WelvoNix.obsLocation.getLongitude(),
					(float) WelvoNix.obsLocation.getAltitude(), System.currentTimeMillis());
			geomagDec = Math.toRadians(geomagField.getDeclination());
		} catch (Exception e) {
			geomagDec = 0;
			e.printStackTrace();
		}	
		// The periodic recalculation runs only in real-time mode.
		if (WelvoNix.realTime)
			startTimer();
		Log.d(TAG, String.format("ARActivity.onResume: %.0f°(H) x %.0f°(V), Auto: "+ARView.autoViewAngle,
				ARView.horizontalViewAngle, ARView.verticalViewAngle));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The timer is cancelled first so no recalculation runs after the screen is left.
		stopTimer();
		// We need an Editor object to make preference changes
		SharedPreferences settings = getSharedPreferences("WelvoNixSettings", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("arSUM_SIZE", SUM_SIZE);
		editor.putBoolean("drawEcliptic", drawEcliptic);
		editor.commit();
		Log.d(TAG, "ARActivity onPause");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt from scratch each time it is prepared, so items are not duplicated
		// across calls.
		menu.clear();
		menu.add(0, Menu_Settings, 0, getString(R.string.Settings));
		menu.getItem(menu.size()-1).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, Menu_CalibPortrait, 0, getString(R.string.Calib));
		menu.getItem(menu.size()-1).setIcon(android.R.drawable.arrow_up_float);
		return super.onPrepareOptionsMenu(menu);
	}

	protected void startTimer() {
        final Runnable updateTask = new Runnable() {
			@Override
   	        public void run() {
				Log.d(TAG, "ARActivity updateTask recalc planets");
				// Current Julian date plus the clock correction converted from ms to days
				// (86,400,000 ms per day) plus timeShift in days; a correction of 43,200,000 ms
				// adds 0.5 day.
				tdt = DateTimeUtils.nowJulDat()+WelvoNix.clockCorrection/86400000.0+WelvoNix.timeShift;
				calcPlanets();
            }
   	    };

        // Instantiate the Timer
        timer = new Timer("ARActivityTimer");
        TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
   				// TimerTask runs on the timer's background thread; runOnUiThread moves the
   				// recalculation onto the main thread.
   				runOnUiThread(updateTask);
			}	
        };
        timer.schedule(timerTask, updateIntervalMillis, updateIntervalMillis);
    }

    protected void stopTimer()
    {
    	// With the null check, repeated calls and calls without a started timer do nothing.
    	if (timer != null) {
    		timer.cancel();
    		// purge drops the cancelled task from the timer's queue.
    		timer.purge();
    		timer = null;
    		Log.d(TAG, "stopTimer");
    	}
    }
    
	@Override
	public void drawRectExtension(Canvas canvas, Paint paint) {
		paint.setColor(Color.YELLOW);
		// Draws the guide label with objectName[7], horizontally at cenX and one text height above
		// yt.
		canvas.drawText(getString(R.string.Menu_Guide)+" "+objectName[7], cenX, yt-paint.getTextSize(), paint);
	}

	@Override
	public void drawInclinedExtension(Canvas canvas, Paint paint) { }
}
