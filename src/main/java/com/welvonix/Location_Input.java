/*
 * Lets the user pick an observer position in one of three ways: the device's last known location,
 * an address search, or typed latitude and longitude. The chosen position lives in the static
 * coordBuff, which the rest of the app reads. A successful search replaces it, and
 * afterTextChanged rebuilds it from the degree fields while manual entry is checked.
 * showCurrentLocation fills it from the location service only while it still holds the -999.9 "no
 * position" latitude. onCreate reads coordBuff straight away, so it must be non-null before this
 * activity starts.
 */
package com.welvonix;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.StringTokenizer;

import sylelor.utils.AstroUtils;
import sylelor.utils.GeoCoordinate;
import sylelor.utils.GeoUtils;

public class Location_Input extends Activity implements TextWatcher {
	private EditText searchBox;
	
	private EditText editLat;
	
	private EditText editLon;
	
	private CheckBox gpsCheckBox;

	private CheckBox manChkBox;
	
	private TextView lastPositionView;
	
	private TextView searchResultView;
	
	private TextView Loc_LatText;
	
	private TextView Loc_LonText;
	
	/**
	 * A latitude of -999.9 marks "no position yet". makeLocString and showCurrentLocation both
	 * test for it.
	 */
	public static GeoCoordinate coordBuff;

	/**
	 * Kept across instances of the screen: onCreate restores it into gpsCheckBox, and only the OK
	 * button writes it.
	 */
	public static boolean useLastPosition=true;
	
	protected LocationManager locationManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_input);
		
		searchBox	 	  = (EditText)findViewById(R.id.Loc_EditAddress);
		editLat			  = (EditText)findViewById(R.id.EditLat);
		editLon			  = (EditText)findViewById(R.id.EditLon);
		gpsCheckBox	 	  = (CheckBox)findViewById(R.id.gpsCheckBox);
		manChkBox	 	  = (CheckBox)findViewById(R.id.manChkBox);
		lastPositionView  =  (TextView)findViewById(R.id.Loc_CurrentPos);
		searchResultView  =  (TextView)findViewById(R.id.Loc_Found);
		Loc_LatText       =  (TextView)findViewById(R.id.Loc_LatText);
		Loc_LonText       =  (TextView)findViewById(R.id.Loc_LonText);
		
		gpsCheckBox.setChecked(useLastPosition);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// May replace coordBuff with the device location before the next line reads it.
		showCurrentLocation();

		searchResultView.setText(getString(R.string.Loc_FoundHeaderActual) + makeLocString(coordBuff.getLat(), coordBuff.getLon(), coordBuff.getName()) + getString(R.string.Loc_FoundFooter));

		// All three fields share afterTextChanged, which does nothing unless manual entry is
		// checked.
		searchBox.addTextChangedListener(this);
		editLat.addTextChangedListener(this);
		editLon.addTextChangedListener(this);
	}
	
	public void btnClick(View v)
	{
		
		switch(v.getId())
		{
			// There is no break here, so this case falls into the manChkBox case and toggling GPS
			// also refreshes which manual-entry views are shown.
			case R.id.gpsCheckBox:
				showCurrentLocation();
				if(gpsCheckBox.isChecked()) manChkBox.setChecked(false);
				
			case R.id.manChkBox:
				if(manChkBox.isChecked()) gpsCheckBox.setChecked(false);
				// Visibility follows manChkBox alone. Checking GPS clears manual entry, but
				// unchecking GPS does not turn manual entry on.
				lastPositionView.setVisibility((manChkBox.isChecked() ? View.INVISIBLE : View.VISIBLE));
				editLat.setVisibility(manChkBox.isChecked() ? View.VISIBLE : View.INVISIBLE);
				editLon.setVisibility(manChkBox.isChecked() ? View.VISIBLE : View.INVISIBLE);
				Loc_LatText.setVisibility(manChkBox.isChecked() ? View.VISIBLE : View.INVISIBLE);
				Loc_LonText.setVisibility(manChkBox.isChecked() ? View.VISIBLE : View.INVISIBLE);
				break;
			
			case R.id.Loc_SearchReset:
				searchBox.setText("");
				InputMethodManager inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE); 
				inputManager.showSoftInput(searchBox, 0);
				
				break;
				
			case R.id.Loc_Search:
				try
				{
					GeoCoordinate coord = GeoUtils.getCoordinateForAddress(searchBox.getText().toString());
					// A latitude above -999.0 means the search succeeded. When the longitude casts
					// to 0 the view shows "not found"; any other value shows the no-service
					// message.
					if( coord.getLat() > -999.0 )
					{
						coordBuff = coord;
						searchResultView.setText(getString(R.string.Loc_FoundHeader) + makeLocString(coordBuff.getLat(), coordBuff.getLon(), coordBuff.getName() + ", " + coordBuff.countryName) + getString(R.string.Loc_FoundFooter));
						gpsCheckBox.setChecked(false);
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					}
				    else
					
						// an invalid latitude carries the failure reason in the longitude
						switch( (int)coord.getLon() )
						{
							case 0:	searchResultView.setText(getString(R.string.Loc_NotFound) + getString(R.string.Loc_FoundFooter)); break;
							default:searchResultView.setText(getString(R.string.No_Service) + getString(R.string.Loc_FoundFooter));
					    }
				}
				catch(IllegalArgumentException e)
				{
				    searchResultView.setText(getString(R.string.Loc_NotFound) + getString(R.string.Loc_FoundFooter));
				}
				break;

			case R.id.OK_Btn:
				setResult(RESULT_OK);
				// Only the GPS choice is committed here. coordBuff was already changed by any
				// search or manual entry, so Cancel does not undo those.
				useLastPosition=gpsCheckBox.isChecked();
				finish();
				break;
				
			case R.id.Cancel_Btn:
				setResult(RESULT_CANCELED);
				finish();
				break;
		}
	}
	
	/**
	 * Parses "deg [min [sec]]" into decimal degrees; returns what could be parsed so far, 0 if nothing.
	 * @param editText
	 * @return
	 */
	private double GetDegInput(TextView editText)
	{
		double r = 0.;

	    // Accepts a comma as the decimal separator, so "12,5" is read as 12.5.
	    String s = editText.getText().toString().replace(",", ".");
	    
		try
		{
	    	StringTokenizer tok = new StringTokenizer(s, " ");
	    			    	
	    	// Each missing or unparsable token throws, and the catch returns the last complete
	    	// stage. "12 30" returns 12.5, "12 x" returns 12, and empty text returns 0.
	    	double deg = Double.parseDouble(tok.nextToken());
	    	r = deg;
	    	double min = Double.parseDouble(tok.nextToken());
	    	// The sign of the degrees applies to the whole value, so "-12 30" gives -12.5, not
	    	// -11.5, and "-0 30" gives -0.5. "12 30 36" gives 12 + 0.5 + 0.01 = 12.51.
	    	r = ( Math.abs(deg)+min/60. )*Math.copySign(1., deg);
	    	double sec = Double.parseDouble(tok.nextToken());
	    	r = ( Math.abs(deg)+min/60.+sec/3600. )*Math.copySign(1., deg);
		}
	    catch(Throwable e) {/* NOP*/ }
	    	 
	    return r;
	}

	@Override
	public void afterTextChanged(Editable s) {
		/*
		 *  callback receiving the text in a editText area
		 */  
		if ( manChkBox.isChecked())
		{
			// Every keystroke in any of the three fields rebuilds the position, taking its name
			// from the search box text.
			coordBuff = new GeoCoordinate (GetDegInput(editLat),GetDegInput(editLon), searchBox.getText().toString() );
			searchResultView.setText(makeLocString(coordBuff.getLat(), coordBuff.getLon(), coordBuff.getName()));
		}
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,  int after) {	
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {	
	}

	public String makeLocString(double lat, double lon, String name)
	{
		// Degrees are multiplied by π/180 before being passed to DMSStrg. Latitudes at or below
		// -999.9 fall back to the "current position" text with its newlines removed.
		if (lat > -999.9)
				return (name + String.format( 
									   getString(R.string.LineOLatNL) + AstroUtils.DMSStrg(lat*(Math.PI/180.), "dms0") ) + 
									   String.format( getString(R.string.LineOLon) + AstroUtils.DMSStrg(lon*(Math.PI/180.), "dms0") ) );
		
		   else return (getString(R.string.Loc_CurrentPos).replace("\n",""));

	}
	
	protected void showCurrentLocation() {

		Location location = null;
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		
		try
		{
			// Any runtime failure from the location service is swallowed, which leaves location
			// null and makes the view show the placeholder text.
			location = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, true));
			// Exact comparison with the sentinel, so a position that is already set is never
			// overwritten by the device location.
			if( coordBuff.getLat() == -999.9 )
				coordBuff = new GeoCoordinate(location);
		}
		catch(RuntimeException e){/* no provider available*/ }			 
		
		showCurrentLocation(location);

	}

	protected void showCurrentLocation(Location location) {
		if (location != null) {
			// The label says GPS or network depending on the provider and includes the reported
			// accuracy.
			lastPositionView.setText(makeLocString(location.getLatitude(), location.getLongitude(),
					(	location.getProvider().equals(LocationManager.GPS_PROVIDER) 
						? getString(R.string.Loc_actual_GPS) 
						: getString(R.string.Loc_actual_NET)) + String.format( getString( R.string.Accuracy), location.getAccuracy())   ));
			
			lastPositionView.append("\n\t\t\t");
			// Adds the reverse-geocoded address in parentheses on an indented second line.
			lastPositionView.append("(" + 
					GeoUtils.getAddressForCoordinate(location.getLatitude(), location.getLongitude()) +
					")");
		} else {
			lastPositionView.setText(getString(R.string.Loc_CurrentPos));
		}
	}
}
