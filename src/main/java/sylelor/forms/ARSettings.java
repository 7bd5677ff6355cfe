/*
 * Builds a settings screen entirely in code for the augmented-reality view and writes the edited
 * values back to shared static fields. onCreate fills the controls from ARActivity_Class and
 * ARView statics, and onPause reads those controls and stores clamped results back into the same
 * statics, so the screen has no storage of its own. Label texts come from the static Settings_*
 * strings. onPause relies on the controls that onCreate created.
 */
package sylelor.forms;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import sylelor.utils.ARView;
import sylelor.utils.AstroUtils;
import sylelor.utils.SystemUtils;

public class ARSettings extends Activity 
{
	public static String
		TAG = "ARSettings";

	public static String
		Settings_ViewAngle,
		Settings_ARAverage,
		Settings_ARAvComm,
		Settings_Ecliptic,
		Settings_GetViewAngle,
		settings_name,
		shiftFactorTxt;

	// The UI controls
	EditText shiftFactorEdit;
	CheckBox eclipticChk;
	EditText sum_SizeEdit;
	CheckBox viewAngleChk;
	TextView viewAngleTxt;
	EditText viewAngleEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        
		// Applies ARActivity_Class.locale to this activity's resources when it is not the same
		// object as the default Locale.
		if (ARActivity_Class.locale != Locale.getDefault()) 
		{
			Configuration config = new Configuration();
			config.locale = ARActivity_Class.locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}

		setTitle(settings_name);
		LinearLayout mainLL = new LinearLayout(this);
		mainLL.setOrientation(LinearLayout.VERTICAL);
		
		setContentView(mainLL);
		
		// The ScrollView wraps every control so that the form can scroll when it is taller than
		// the screen.
		ScrollView sv = new ScrollView(this);
		mainLL.addView(sv);
		
		LinearLayout LL = new LinearLayout(this);
		LL.setOrientation(LinearLayout.VERTICAL);
		sv.addView(LL);
		
		eclipticChk = new CheckBox(this);
		eclipticChk.setText(Settings_Ecliptic);
		eclipticChk.setChecked(ARActivity_Class.drawEcliptic);
		LL.addView(eclipticChk);
		addHrLine(LL);
		
	   	LinearLayout LL1 = new LinearLayout(this);
		LL1.setOrientation(LinearLayout.HORIZONTAL);
		LL.addView(LL1);

    	TextView tv = new TextView(this);
		tv.setText(Settings_ARAverage + "  ");
		tv.setTextColor(Color.WHITE);
		LL1.addView(tv);

		sum_SizeEdit = new EditText(this);
		// This listener accepts digits only, with no sign and no decimal point, so both edit
		// fields take whole non-negative numbers; the same instance is reused for the view-angle
		// field.
		DigitsKeyListener dkl = new DigitsKeyListener(false,false); 
		sum_SizeEdit.setKeyListener(dkl);
		sum_SizeEdit.setText(""+ARActivity_Class.SUM_SIZE);
		LL1.addView(sum_SizeEdit);
	
		tv = new TextView(this);
		tv.setText(Settings_ARAvComm);
		LL.addView(tv);
		addHrLine(LL);

		
		viewAngleChk = new CheckBox(this);
		viewAngleChk.setText(Settings_GetViewAngle);
		Log.d(TAG,"ARSettings.onCreate: Chk visibility: "+ ((viewAngleChk.getVisibility()==View.VISIBLE) ? true : false) +", auto: "+ARView.autoViewAngle);
		viewAngleChk.setChecked(ARView.autoViewAngle);
		LL.addView(viewAngleChk);

		
	   	LinearLayout LL2 = new LinearLayout(this);
		LL2.setOrientation(LinearLayout.HORIZONTAL);
		LL.addView(LL2);

		viewAngleTxt = new TextView(this);
		viewAngleTxt.setText(Settings_ViewAngle);
		viewAngleTxt.setTextColor(Color.WHITE);
		LL2.addView(viewAngleTxt);

		viewAngleEdit = new EditText(this);
		viewAngleEdit.setKeyListener(dkl);
		// The stored angle is cut to an int for display, so 62.7 shows as 62.
		viewAngleEdit.setText(""+((int)ARView.horizontalViewAngle));
		LL2.addView(viewAngleEdit);
			
		Log.d(TAG,"Automatic: " + viewAngleChk.isChecked());

		// When automatic view angle is on, the manual label and field start hidden, matching what
		// the click listener does.
		if (viewAngleChk.isChecked() && (viewAngleChk.getVisibility()==View.VISIBLE)) {
			viewAngleTxt.setVisibility(View.GONE);
			viewAngleEdit.setVisibility(View.GONE);
		}
		
    	// Keeps the manual angle fields hidden while the checkbox is checked and shows them again
    	// when it is unchecked.
    	viewAngleChk.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (viewAngleChk.isChecked()) 
				{
					viewAngleTxt.setVisibility(View.GONE);
					viewAngleEdit.setVisibility(View.GONE);
				} else {
					viewAngleTxt.setVisibility(View.VISIBLE);
					viewAngleEdit.setVisibility(View.VISIBLE);					
				}
			}
		});
    	
		addHrLine(LL);	

		SystemUtils.configureActionBar(this);
	}


	/**
	 * Adds a gray divider one pixel high and as wide as the display.
	 */
	protected void addHrLine(LinearLayout target) 
	{
		View v = new View(this);
		v.setBackgroundColor(Color.GRAY);
		v.setLayoutParams(new ViewGroup.LayoutParams(getWindowManager().getDefaultDisplay().getWidth(),1));
		target.addView(v);
	}
	


	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// save the entered values
		int sumsize = (int) AstroUtils.getNumeric(sum_SizeEdit.getText().toString());
		// The averaging count is kept within 1 to 200: for example, 0 becomes 1, 350 becomes 200,
		// and 25 stays 25.
		if (sumsize > 0) ARActivity_Class.SUM_SIZE = sumsize; else ARActivity_Class.SUM_SIZE = 1;
		if (ARActivity_Class.SUM_SIZE >= 200) ARActivity_Class.SUM_SIZE = 200; 
		
		// get the view field
		if (viewAngleEdit != null && !viewAngleChk.isChecked()) 
		{
			ARView.horizontalViewAngle = AstroUtils.getNumeric(viewAngleEdit.getText().toString());
			// Out-of-range angles are replaced, not clamped: 2 becomes 10, 170 becomes 80, and 60
			// stays as entered.
			if (ARView.horizontalViewAngle < 4) ARView.horizontalViewAngle = 10;
			if (ARView.horizontalViewAngle > 150) ARView.horizontalViewAngle = 80; 
		}
		
		// The checkbox states are saved last, whatever happened to the numeric fields.
		ARView.autoViewAngle = viewAngleChk.isChecked();
		ARActivity_Class.drawEcliptic = eclipticChk.isChecked();
		
		Log.d(TAG, String.format("ARSettings.onPause, set FoV %1.0f deg, Auto: "+ARView.autoViewAngle, ARView.horizontalViewAngle));
	}
		
}
