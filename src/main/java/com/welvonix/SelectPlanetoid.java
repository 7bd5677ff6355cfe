/*
 * Lets the user look up orbital elements of a comet or asteroid and keep one set for position
 * calculations. A typed search string takes one of two routes. The first scans the local comet
 * file, parsing a single match directly or opening a selection list for several. The second
 * downloads, on a worker thread, either the JSON answer of the JPL small-body API or an AstDyS
 * HTML page and parses it into an OrbElem, while a Timer appends dots to the output. Results
 * return to the UI thread through two Handlers, and the static orbElem field holds the current
 * result, cleared before each search and replaced or cleared again when the result arrives. OK
 * stores that result in SharedPreferences at a slot chosen by checkList from the list built by
 * getElementsList.
 */
package com.welvonix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import sylelor.utils.AstroUtils;
import sylelor.utils.DateTimeUtils;
import sylelor.utils.OrbElem;
import sylelor.utils.SystemUtils;

/**
 * Provides buttons to:
 *   - Search for asteroid orbital elements at JPL .
 *   - Search for comets in comets.dat
 * And to select the orbital elements to be used for calculating the planetoid or  comet position.
 */
public class SelectPlanetoid extends Activity implements View.OnClickListener, Runnable {
	/**
	 * Size in sp given to the buttons, but only when the screen is in portrait orientation.
	 */
	public static final int TEXT_SIZE = 14;
	protected final String TAG = "WelvoNix";
	TextView output;
	EditText searchText;
	Button searchAsteroid, searchComet;
	CheckBox AstDySChk;
	Button loadCometDat;
	Button testBtn;
	Button okBtn;
	Button cancelBtn;
	Button visitJPL;
	public String jplRequestString = "";
	public String jplWebsiteString = "";
	/**
	 * Stored objects, one per filled preference slot, kept sorted most recently used first;
	 * rebuilt by getElementsList and changed by checkList, which needs it filled first.
	 */
	public static ArrayList<ElemItem> elemList;
	/**
	 * Elements currently shown; null means nothing can be stored, and OK then starts a new
	 * asteroid search instead.
	 */
	public static OrbElem orbElem;
	/**
	 * Number of preference slots scanned and used, so slot indices run from 0 to 5.
	 */
	public static int maxElements = 6; // Maximum number of objects stored in preferences
	
	public static final int SEL_COMET = 3;
	public static final int SEL_JPL = 4;

    
	public static final String SOAP_SERVER = "soap-server.example"; // SOAP server
	public static final String ASTEROID_Soap_URL  = "http://" + SOAP_SERVER + "/soap/servlet/rpcrouter";
	/**
	 * The server can be replaced through the system property; otherwise the default host is used.
	 */
	public static final String JPL_SERVER 		  = System.getProperty("welvonix.jpl.url", "https://ssd-api.jpl.nasa.gov");
	public static final String JPL_PAGE 	  	  = "/sbdb.api?full-prec=1&phys-par=1&sstr=";
	public static final String JPL_WEBSITE 		  = "https://ssd.jpl.nasa.gov/sbdb.cgi?sstr=";
    public static final String AstDyS_SERVER      = System.getProperty("welvonix.astdys.url", "https://newton.spacedys.com");  
    public static final String AstDyS_PAGE        = "/astdys/index.php?pc=1.1.1&n=";
    /**
     * showAstDys is forced true for beta builds in onCreate; checkAstDyS is static, so the
     * checkbox state carries over to the next instance of this screen.
     */
    public static boolean showAstDys = true;
    public static boolean checkAstDyS = true;
	
	public static final int MSG_OK   = 1;
	public static final int MSG_FAIL = 2;
	
    /**
     * One stored object: its name, its preference slot (prefIndex) and the time in ms it was last
     * used.
     */
    public class ElemItem {
    	public long lastUsed;
    	public int  prefIndex;
    	public String name;
    }

    public class elemComparable implements Comparator<ElemItem> {
		/**
		 * Takes maps, so it is not the Comparator method used by sort; it orders by "SaveTime"
		 * ascending, puts a null first argument first, and returns 0 when a key is missing and
		 * unboxing throws.
		 */
		public int compare(Map<String, Long> element, Map<String, Long> element2 ) { // Compare by last used
			int result = 0;
			long num1, num2;

			if( element == null )         return -1;
			else if (element2 == null)    return  1;
			try {
				num1 = element.get("SaveTime").longValue();
				num2 = element2.get("SaveTime").longValue();
				Log.d(TAG, "Sort "  + num1 + ",  " + num2  );
			}
			catch (Exception e){
				Log.d(TAG, "Sort Exception");
				return 0;
			}
			if (num1 > num2 ) result =  1;
			else if (num1 == num2 ) result = 0;
			else result = -1;
	 
			return result;
		}

		/**
		 * Reversed order, newest first: lastUsed 200 against 100 gives -1, so the item with 200
		 * sorts ahead.
		 */
		@Override
		public int compare(ElemItem elem1, ElemItem elem2) {  // Compare by last used
			int result = 0;
			if (elem1.lastUsed > elem2.lastUsed ) result =  -1;
			else if (elem1.lastUsed == elem2.lastUsed ) result = 0;
			else result = 1;
			return result;
		}
	 
	}

	/**
	 * Puts a fixed set of comet elements into the static orbElem and stores them in the slot
	 * checkList picks, unless that slot already holds the same name. getElementsList must run
	 * first because checkList reads elemList and orbElem.
	 */
	public OrbElem cometEditionElements(SharedPreferences settings) {
		int ind;
		String name;
		// The three angles are given in degrees and converted to radians here, as
		// getOrbitalElements does for downloaded values.
		orbElem = new OrbElem(0L,
				"NEOWISE (C/2020 F3)",
				true,  // isComet
				2.459034182801E06,
				2.451545E06,
				0.294743,
				0.0,
				Math.toRadians( 37.271499 ),
				Math.toRadians( 61.011997 ),
				Math.toRadians(128.937101 ),
				0.999204,
				12.5,
				3.2,
				0.0
				);
		
		getElementsList(settings);
		ind = checkList();
		name = OrbElem.settingName(ind);
		// SaveTime is read before addToPreferences and written back after it, so the slot keeps
		// its earlier time, or gets the current time if it had none.
		long saveTime = settings.getLong( name + "SaveTime", System.currentTimeMillis() );
		if( !settings.getString(name + "name", "").equals(orbElem.name) ) {  // Object not in list => insert elements 
			Log.d(TAG, "Insert ISON int settings, index: "+ind);
			orbElem.addToPreferences( settings, ind );
			settings.edit().putLong( name + "SaveTime", saveTime ).commit();
		}
		return orbElem;
	}
	
    /**
     * - Creates the CheckBox and Button controls
     * - Checks if beta mode 
     */
	@Override
    public void onCreate(Bundle savedInstanceState)  {
		// The theme comes from the intent extra "theme", defaulting to Material on API 21+ and
		// Holo on API 11+. It is set before super.onCreate so the views built below use it.
		if (android.os.Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP )
			setTheme(this.getIntent().getIntExtra( "theme", android.R.style.Theme_Material  ));
		else if (android.os.Build.VERSION.SDK_INT >=  Build.VERSION_CODES.HONEYCOMB )
			setTheme(this.getIntent().getIntExtra( "theme", android.R.style.Theme_Holo  ));

		super.onCreate(savedInstanceState);
		setTitle( getString(R.string.select_name) );
		// The whole layout is built in code: a vertical root holding a ScrollView, so long element
		// listings can scroll.
		LinearLayout line0 = new LinearLayout( this );  // Full dialog
		line0.setOrientation( LinearLayout.VERTICAL  );
		setContentView(line0);
		ScrollView  scroll = new ScrollView( this );
		line0.addView( scroll );
		LinearLayout mainLayout = new LinearLayout( this );
		mainLayout.setOrientation( LinearLayout.VERTICAL  );
		
		scroll.addView( mainLayout );
		searchText = new EditText(this);
		mainLayout.addView( searchText );
		
		LinearLayout line1 = new LinearLayout( this );
		line1.setOrientation( LinearLayout.HORIZONTAL  );
		mainLayout.addView( line1 );
		searchAsteroid = new Button(this);
		searchAsteroid.setText( getString(R.string.searchJPL) );
		searchAsteroid.setOnClickListener(this);
		if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) 
			searchAsteroid.setTextSize(TypedValue.COMPLEX_UNIT_SP,TEXT_SIZE); 	
		line1.addView(searchAsteroid);		
		searchComet = new Button(this);
		searchComet.setText( getString(R.string.searchCometDat)  );
		searchComet.setOnClickListener(this);
		// Comet search works only on the local file, so the button stays disabled until the file
		// exists; cometDatHandler checks it again after a download.
		searchComet.setEnabled( SystemUtils.fileExists(OrbElem.cometFileName) );
		if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) 
			searchComet.setTextSize(TypedValue.COMPLEX_UNIT_SP,TEXT_SIZE);
		line1.addView(searchComet);

		AstDySChk = new CheckBox( this );

		AstDySChk.setText( getString(R.string.AstDySChk) );
		AstDySChk.setChecked( checkAstDyS );
		if (SystemUtils.isBeta(this))  showAstDys = true;
		 
		// When hidden, the box is also unchecked, so run and AstDySRequest take the JPL path.
		if( !showAstDys ) {
			AstDySChk.setVisibility(View.GONE);
			AstDySChk.setChecked( false );
		}  
		mainLayout.addView(  AstDySChk );
		loadCometDat = new Button(this);
		loadCometDat.setText( getString(R.string.loadCometDat)  );
		loadCometDat.setOnClickListener(this);
		mainLayout.addView(loadCometDat);
		output = new TextView(this);
		output.setTypeface( Typeface.MONOSPACE );  // Smoothes string lengths scaling
		output.setTextScaleX(0.93f  ); // Reduces width a little to make the strings fit the line
		mainLayout.addView( output  );
		
		LinearLayout line2 = new LinearLayout( this );
		line2.setOrientation( LinearLayout.HORIZONTAL  );
		mainLayout.addView( line2 );

		okBtn = new Button(this);
		okBtn.setText( getString(R.string.OK) );
		okBtn.setOnClickListener(this);
		if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) 
			okBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP,TEXT_SIZE);
		line2.addView(okBtn);
		
		cancelBtn = new Button(this);
		cancelBtn.setText( getString(R.string.Abort)  );
		cancelBtn.setOnClickListener(this);
		if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) 
			cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP,TEXT_SIZE);
		line2.addView(cancelBtn);

		visitJPL = new Button(this);
		visitJPL.setText( getString(R.string.visitJPL) );
		visitJPL.setOnClickListener(this);
		// Shown only after a downloaded request succeeds, by elemRequestHandler.
		visitJPL.setVisibility( View.GONE );
		if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) 
			visitJPL.setTextSize(TypedValue.COMPLEX_UNIT_SP,TEXT_SIZE);
		line2.addView(visitJPL);

		SystemUtils.configureActionBar(this); 

    }
	
    /**
     * Case-insensitive substring search over each line of the comet file: "halley" is upper-cased
     * and every line containing "HALLEY" becomes a list item. Each item carries the comet name
     * and, under "epoch", a perihelion date text. An IOException ends the scan silently and the
     * count found so far is returned, 0 if the file cannot be opened.
     */
    public int searchCometDat( String strg) {  // Search in comets.dat for objects with name containing the searched string
    	int count = 0;
    	String name = strg.toUpperCase();
		ArrayList<Map<String, String>> comList = new ArrayList<Map<String, String>>();
		// The list is published before it is filled, so SelectCometList shows exactly the matches
		// of this search.
		SelectCometList.selCometList = comList;
    	
		File file = new File( OrbElem.cometFileName );    
		String line;
		try {
			BufferedReader br = new BufferedReader(new FileReader(file)); 
			while ((line = br.readLine()) != null) {
				if( line.toUpperCase().contains(name) ) {
					count++;
					Map<String, String> item = new HashMap<String, String>();
					item.put( "name", OrbElem.getCometNameFromLine(line) );
					item.put( "epoch" , "    " + getString(R.string.perihel)+ "  " + DateTimeUtils.YMDStrg(OrbElem.getCometEpoch(line), 0) );
					comList.add( item );
				}
			}
			br.close(); 
    	} catch (IOException e) {}
    	return count;
    }

	/**
	 * Dispatches by comparing the clicked view with each control; downloads run on a new thread
	 * whose name tells run which job to do.
	 */
	@Override
	public void onClick( View arg) {		
		if( arg == loadCometDat ) {
			thread = new Thread(this);
			thread.setName(THREAD_COMET_DAT);
			thread.start();
			output.setText( getString(R.string.loadCometDat) + " ." );
		}
		if( arg == searchAsteroid ) {
			// A blank or all-space search text only shows a prompt; no request starts.
			if( searchText.getText().toString().trim().equals("") ) 
				output.setText( getString(R.string.InputSearch) );
			else {
				visitJPL.setVisibility( View.GONE );
				// Only shows the address being queried; the request address itself is built below
				// and in AstDySRequest.
				if( AstDySChk.isChecked()  )   
						output.setText( AstDyS_SERVER + AstDyS_PAGE   + searchText.getText().toString() + "\n" );
				else
						output.setText( JPL_SERVER + JPL_PAGE   + searchText.getText().toString() + "\n" );

				// getCurrentFocus can return null, so the call sits in a try and a failure only
				// leaves the keyboard open.
				try {		// Hide keyboard
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
				}
				catch (Exception e) {}
				
				// run passes jplRequestString to JPL_Request, and visitJPL uses jplWebsiteString.
				jplRequestString = JPL_SERVER + JPL_PAGE  + searchText.getText().toString();
				jplWebsiteString = JPL_WEBSITE  + searchText.getText().toString();
				
				// Cleared so that OK pressed during the download cannot store the previous object;
				// the worker sets the field when it finishes.
				orbElem = null;
				thread = new Thread(this);
				thread.setName(THREAD_ELEM_REQUEST);
				thread.start();
			}
		}
		if( arg == searchComet ) {
			if( searchText.getText().toString().trim().equals("") ) 
				output.setText( getString(R.string.InputSearch) );
			else {
			    visitJPL.setVisibility( View.GONE );
				if( !new File(OrbElem.cometFileName).exists() ) {
					output.setText( getString(R.string.noCometDat) );
				} else {
					orbElem = null;
					orbElem = new OrbElem(true);
					// With one match the first and only hit is parsed at once; with several,
					// orbElem stays null until the list returns a choice; with none a not-found
					// text is shown.
					int count = searchCometDat( searchText.getText().toString() );
					if(count == 1){
						// Hide keyboard
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 

						// Index 1 selects the first line matching the search text, the same order
						// searchCometDat used.
						orbElem.parseCometDat( searchText.getText().toString(), 1);
						showOrbElem();
					} else if(count > 1){
						output.setText(count+" "+ getString(R.string.ObjFound) );
						orbElem = null;
						Intent intent = new Intent(this, SelectCometList.class);  
						this.startActivityForResult(intent, SEL_COMET);
					}else {
						output.setText(getString(R.string.Comet)+" "+ searchText.getText().toString() +" "+
						getString(R.string.notFound) );
						orbElem = null;
					}
				}
			}
		}
		// With elements present: reload the stored list, pick a slot (an existing one with the
		// same name, a free one, or the least recently used one), hand the slot and elements to
		// WelvoNix, write them to preferences and close.
		if( arg == okBtn ) {  // Save object into elements list in SharedPreferences

			if( 	orbElem != null ) {
				getElementsList(getSharedPreferences("WelvoNixSettings",MODE_PRIVATE));
               	WelvoNix.elemIndex = checkList();   // Search for already existing elements, else store up to maxElements
 				WelvoNix.orbElem = orbElem;
				orbElem.addToPreferences( getSharedPreferences("WelvoNixSettings",MODE_PRIVATE), WelvoNix.elemIndex  );
				setResult( RESULT_OK );
				finish();
				
			} else  onClick(searchAsteroid);
		}
		
		if( arg == cancelBtn ) {
			setResult( RESULT_CANCELED );
			finish();
		}
		if( arg == visitJPL ) {
			// The website page opens only once a search has set the request string.
			if( jplRequestString != "" )  {
				Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(jplWebsiteString));
				startActivity(web);
			}
		}
		if( arg == testBtn ) {
			getElementsList(getSharedPreferences("WelvoNixSettings",MODE_PRIVATE));
		}
		// Saved after every click, so the next instance of this screen opens with the same choice.
		checkAstDyS = AstDySChk.isChecked();
	}

	/**
	 * A result code above 0 is the 1-based row chosen in SelectCometList; 0 or less means nothing
	 * was picked and nothing changes.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		if( requestCode == SEL_COMET && resultCode > 0) {  // Only if item selected
			orbElem = new OrbElem(true);
			// The comet file is searched again with the same text, and the row number picks the
			// matching line in the order searchCometDat listed them.
			orbElem.parseCometDat( searchText.getText().toString(), resultCode );
			showOrbElem();
		}
		if( requestCode == SEL_JPL && resultCode > 0) {
			orbElem = new OrbElem(true);
			// For JPL lists the "epoch" entry holds a full request address built in JPL_Request,
			// which starts a second download; orbElem stays null until that result arrives.
			jplRequestString =  SelectCometList.selCometList.get(resultCode-1).get("epoch");
		    output.setText( getString(R.string.searchDBfor) + " " + jplRequestString  +"." );
		    orbElem = null;
			thread = new Thread(this);
			thread.setName(THREAD_ELEM_REQUEST);
			thread.start();
		}
	 }

	// Next token with HTML stripped, or empty string if no more tokens
	protected String nextLine( StringTokenizer  tokenizer ) { 
		return ( tokenizer.hasMoreTokens() )  ?  AstroUtils.stripHTML( tokenizer.nextToken() ) : "";
	}
    
	// Get list of items in "nodes". Nested elements are not expanded
	public static String getElements( String label, String response ) {
	    // Plain text search, not a JSON parser: finds "label":[ and returns everything up to the
	    // next ']'. For "elements":[{"name":"e","value":"0.1"}] it returns
	    // {"name":"e","value":"0.1"}. A missing label gives ""; a missing closing bracket makes
	    // substring throw.
	    String tag = "\"" + label + "\":[";
    	int first_str = response.indexOf(tag);
    	if(first_str < 0) return "";
    	first_str += tag.length();
		return response.substring(first_str, response.indexOf(']',first_str ) );  // find nodes list
    }

	// Search string value to label inside response
	public static String getEntry( String label, String response, boolean isString ) {
	    // Only the first occurrence counts. A string value ends at the next quote, so "name":"e"
	    // gives e; a non-string value ends at the next comma and keeps any quotes or braces in
	    // between.
	    String tag = "\"" + label + "\":";
		if( isString ) tag += "\"";
    	int first_str = response.indexOf(tag);
    	if(first_str < 0) return "";
    	first_str += tag.length();
		return response.substring(first_str, response.indexOf(isString ? '"' : ',',first_str ) );
    }

	// Search float value to label inside response
	public static double  getNumEntry( String label, String response, boolean isString ) {
		// The text found by getEntry is converted with AstroUtils.firstVal.
		return AstroUtils.firstVal( getEntry( label, response, isString) );
    }

	/**
	 * Counts recognised keys across all calls for one response; JPL_Request resets it before
	 * parsing and reads it to judge success.
	 */
	public int  elementsRead;
	/**
	 * Handles one fragment of the elements or phys_par list, i.e. the text after a '{'. Each known
	 * key stores its value and raises elementsRead once. "a" needs the eccentricity already read,
	 * so it depends on "e" coming earlier in the answer. "a" and "q" count only once together,
	 * because the count rises only while perihelionDistance is still 0.0.
	 */
	protected void getOrbitalElements( String orbTxt, OrbElem	elem ){
		String key =  getEntry( "name", orbTxt, true);
		double val = getNumEntry("value", orbTxt, true);
		if( key.equals("e") ) {
			elem.eccentricity = val;
			elementsRead++;
		}
		if( key.equals("a") ) {
			if( elem.perihelionDistance == 0.0 ) elementsRead++;  // If q not used
			elem.perihelionDistance =  OrbElem.a2q( val, elem.eccentricity );
		}
		if( key.equals("q") ) { 
			if( elem.perihelionDistance == 0.0 ) elementsRead++;  // If a not used
			elem.perihelionDistance = val;
		}
		if( key.equals("M") ) {
			// AstroUtils.RADFAKT is pi/180. For example, a value of 90 becomes about 1.5708 rad.
			elem.meanAnomaly =  val* AstroUtils.RADFAKT;
			// With a mean anomaly of exactly 0 the body is at perihelion at the epoch; a later
			// "tp" key overwrites this.
			if (elem.meanAnomaly == 0.0 ) elem.perihelionTime =  elem.epochOfOsculation;
			elementsRead++;
		}
		if( key.equals("i") ) {
			elem.inclination =  val* AstroUtils.RADFAKT;
			elementsRead++;
		}
		if( key.equals("w") ) {
			elem.argumentOfPerihelion =  val* AstroUtils.RADFAKT;
			elementsRead++;
		}
		if( key.equals("om") ) {
			elem.longitudeOfAscendingNode =  AstroUtils.RADFAKT * val;
			elementsRead++;
		}
		if( key.equals("tp") ) {
			elem.perihelionTime = val;
			elementsRead++;
		}
		if(key.equals("M1") || key.equals("H") ) {  // Abs magnitude for comets or asteroids, resp.
			elem.absMag = val;
			elementsRead++;
		}
		if(key.equals("K1")  || key.equals("G") ) {// Mag slope for comets or asteroids, resp.
			// Example: K1 = 10 gives dMag = 4; G for asteroids is stored unchanged.
			elem.dMag = key.equals("K1") ? val / 2.5 : val;  // JPL's K1 is 2.5 n, dMag is n
			elementsRead++;
		}
		if(key.equals("diameter") ) {
			elem.diameter = val;
			elementsRead++;
		}
		
	}

	/**
	 * Read values from JPL into orbElem, if successful.
	 * Request e.g.: https://ssd-api.jpl.nasa.gov/sbdb.api?full-prec=1&phys-par=1&sstr=143044
	 * If several objects match, a selection list is started.
	 */
	public boolean JPL_Request( String requestUrl ) {  // Returns true if orbElem is filled
		// Runs on the worker thread. A single match fills a new OrbElem from the answer. Several
		// matches or an error answer instead open a selection list whose rows hold follow-up
		// request addresses. The result is published to the static field only at the end.
		boolean success = false;
		String response;

        // requestUrl is the full request URL, so only spaces are encoded.
        requestUrl = requestUrl .replace(" ", "%20"); 
        
		// A local object, handed to the field only at the end, so OK cannot store it half read
		OrbElem orbElem = new OrbElem(false); // Create empty object
		elementsRead = 0;
		
        Log.d(TAG, "JPL-Request: "+ requestUrl);
        response  =  SystemUtils.downloadFile(requestUrl);

        Log.d(TAG, response );  //Just log the whole answer

        Log.d(TAG, "**** JPL-Request  finished, length: "+ response.length()+" bytes" );
        
   		// The single-object route needs a match count below 2 and an answer longer than 100
   		// characters; anything else is treated as a list or an error.
   		if( (int) getNumEntry("count", response, false) < 2  && response.length() > 100 ) { 
        	orbElem.name = getEntry( "shortname", response, true ); 
			if( orbElem.name.equals("")) orbElem.name = getEntry( "fullname", response, true ); 
			orbElem.epochOfOsculation = getNumEntry( "epoch", response, true );
			// Elements referred to J2000 get the fixed JD2000 equinox; otherwise the equinox is
			// taken to be the epoch itself.
			if( getEntry( "equinox", response, true ).equals("J2000"))
				orbElem.equinoxOfElements = DateTimeUtils.JD2000;
			else orbElem.equinoxOfElements = orbElem.epochOfOsculation;
        	// Read as non-string, the value runs to the next comma and so includes the nested
        	// class name, which is what "Comet" is searched in.
        	orbElem.isComet = getEntry( "orbit_class", response, false ).contains("Comet");  //{"name":"Comet Hyperbolic", "code":"HYP"},
        	if( !orbElem.isComet ) orbElem.asteroidNumber = (long) getNumEntry( "des", response, true );
			// Get orbital elements
			StringTokenizer tokStrg = new StringTokenizer( getElements("elements", response ), "{" );  // Get elements list  
			while ( tokStrg.hasMoreTokens() )   getOrbitalElements(tokStrg.nextToken(), orbElem);
			// Six orbital keys suffice here, for example e, q, M, i, w and om. Physical parameters
			// then add to the same count, and the check below needs seven in total.
			if( elementsRead >= 6 ) success = true;
			
			tokStrg = new StringTokenizer( getElements("phys_par", response ), "{" );  // Get physical elements list  
			while ( tokStrg.hasMoreTokens() )   getOrbitalElements(tokStrg.nextToken(), orbElem);
			Log.d(TAG, "*** Body: " + orbElem.name +", Elements read: " + elementsRead +
					", result: "+ success );
			Log.d(TAG, orbElem.toString()  );
 	 
		} else {  // Not successful. Result can be empty or a list or search results. Create a list

			Log.d(TAG, "**** message: " + getEntry( "message", response, true ) );
            orbElem = new OrbElem(false); // Create empty object
            // 999 keeps the incomplete-elements message below from firing; success stays false, so
            // the final text is the no-answer message.
            elementsRead = 999;
            

    		// Produce search list
			ArrayList<Map<String, String>> planList = new ArrayList<Map<String, String>>();
			SelectCometList.selCometList = planList;
			// The whole answer is split at '{' and only fragments with a non-empty "pdes" become
			// rows; each row's "epoch" entry holds the request address for that designation.
			StringTokenizer tokStrg = new StringTokenizer( response, "{" );  // Get objects list  
			while ( tokStrg.hasMoreTokens() ) {
				String listTxt = tokStrg.nextToken();
				String pdes =  getEntry( "pdes", listTxt, true);
				String name =  getEntry( "name", listTxt, true);
				if( !pdes.equals("") ) {
					Log.d(TAG, name +" | " +pdes );
					Map<String, String> item = new HashMap<String, String>();
					item.put( "name", name);
					item.put( "epoch" , JPL_SERVER+ JPL_PAGE  + pdes );
					planList.add( item );
				}
		    }
			Intent intent = new Intent(this, SelectCometList.class);// Start list dialog
			startActivityForResult(intent, SEL_JPL);
			int count = SelectCometList.selCometList.size();
			orbElem.name = "" + count  +" " + getString(R.string.ObjFound);
		}   
		
		
        if( elementsRead < 7 ) {
    		orbElem.name = String.format( getString(R.string.incompleteElements), elementsRead, 7 );   // Show number of elements read
    		success = false;
        }
		// Whenever success is false, this message replaces any name or count text set above.
		// elemRequestHandler then shows it.
		if( !success ) orbElem.name =  String.format( getString(R.string.noAnswer) , response.length() ); 

		// Handed over only now, so OK never sees a half-read object; elemRequestHandler then shows
		// it or its message.
		SelectPlanetoid.orbElem = orbElem;
		return success;
	}
	
	// Calculate value from e.g.: ">2.7953<" and ">&nbsp;0.98071828(04)<" 
	private double getVal( String valStrg ) {
		// Takes the text after the first '>', turns '<' and "&nbsp;" into spaces and parses the
		// first number: ">2.7953<" becomes "2.7953 ", giving 2.7953.
		return AstroUtils.firstVal( valStrg.substring(valStrg.indexOf(">")+1 ).replace("<", " ").replace("&nbsp;", " ") );
	}
	
	/**
	 * Read the orbital elements from the AstDyS object page into orbElem.
	 * The value of each element is taken from the line following its label.
	 */
    public boolean AstDySRequest( String itemNo ) {  // Returns true if orbElem is filled
		// Runs on the worker thread only when the AstDyS box is checked; otherwise it returns true
		// without touching orbElem.
		double dist = 0.0;
		String line;
		OrbElem orbElem0;
		boolean success;
		
		success = true;
		if( AstDySChk.isChecked() ) {
			// A local object, handed to the field only at the end, so OK cannot store it half read
			OrbElem orbElem = new OrbElem(false); // Create empty object
			orbElem0 = orbElem;
	 
	        // itemNo is reused three times: search text, then the page address, then the
	        // downloaded page.
	        itemNo  = AstDyS_SERVER   + AstDyS_PAGE  +  itemNo;   
	        
	        Log.d(TAG, "AstDys request: "+ itemNo);   // Connect to AstDys object page
	
	        itemNo  =  SystemUtils.downloadFile(itemNo);
	 
	        // Any answer longer than 100 characters is treated as the object page.
	        if(   itemNo.length() > 100 ) {			// OK

	        	Log.d(TAG, "AstDys response: \n" + itemNo);

		    	// Labels and values sit on separate lines, so each matched label consumes the next
		    	// line as its value. The semimajor axis must appear before the eccentricity,
		    	// because q is computed from both when the eccentricity is read.
		    	StringTokenizer tokStrg = new StringTokenizer( itemNo, "\r\n" );  // Get response list
    			while ( tokStrg.hasMoreTokens() )	{
	        	    try {
	    				line = tokStrg.nextToken();
	    				if( line.contains("orbital summary\">") ){
	    					line = line.substring(line.indexOf("orbital summary\">"));
	    					orbElem.name = line.substring( line.indexOf(">")+1, line.indexOf("</a>"));
	    				}
	    				if( line.contains("elements at epoch") ){
	    					// The page gives the epoch as MJD; it is converted to JD and used for
	    					// both epoch and equinox.
	    					orbElem.equinoxOfElements = DateTimeUtils.mjd2JD( AstroUtils.firstVal( line.substring(line.indexOf("elements at epoch")) ) );
	    					orbElem.epochOfOsculation = orbElem.equinoxOfElements;
	    				}
	    				if( line.contains("Semimajor axis") ){ 
	    					dist = getVal( tokStrg.nextToken()  );
	    				}
 	    				if( line.contains("Eccentricity") ){ 
	    					orbElem.eccentricity = getVal( tokStrg.nextToken() )  ;
	    					orbElem.perihelionDistance = OrbElem.a2q(dist, orbElem.eccentricity);
	    				}
	    				if( line.contains("Inclination") )  
	    					orbElem.inclination = Math.toRadians( getVal( tokStrg.nextToken() ) );
 	    				if( line.contains("Ascending node") ) 
	    					orbElem.longitudeOfAscendingNode = Math.toRadians( getVal( tokStrg.nextToken() ) );
	    				if( line.contains("Argument of perihelion") ) 
	    					orbElem.argumentOfPerihelion = Math.toRadians( getVal( tokStrg.nextToken() ) );
 	    				if( line.contains("Anomaly") ) { 
	    					orbElem.meanAnomaly = Math.toRadians( getVal( tokStrg.nextToken() ) );
		    				// The perihelion time is derived from the elements read so far, so it
		    				// depends on the lines that come before the anomaly.
		    				orbElem.perihelionTime = orbElem.calcPerihelionJD(); 
	    				}
	    				if( line.contains("Absolute Magnitude") )  
	    					orbElem.absMag = getVal( tokStrg.nextToken()  )   ;
	    				if( line.contains("Slope parameter") )  
	    					orbElem.dMag = getVal( tokStrg.nextToken()  )   ;
	        	    }catch(Exception ex)  {
	        	    	ex.printStackTrace();
	        	    	success = false;
	        	    }
				}
        	    if( !success ) orbElem = orbElem0; // If wrong data, give up and return current input
	        }else  {
	        	// A short answer keeps the empty object, whose name becomes the no-answer message
	        	// with the answer length.
	        	orbElem.name = String.format( getString(R.string.noAnswer) , itemNo.length() ); 
	        	success = false;
			}
	        SelectPlanetoid.orbElem = orbElem;
        }
        return success;
	}


	/**
	 * Timer management allowing to show activity by a moving dot
	 */
    Timer timer;
    long t0;

    /**
     * Called at the start of run on the worker thread. The TimerTask runs on the timer's own
     * thread, so each tick posts HandleTimer to the UI thread, which alone may change views.
     */
    protected synchronized void startTimer() {
		stopTimer();  // else an overlapping download's timer is lost and never cancelled; synchronized for the same reason
		timer = new Timer("DotTimer"); 
		t0 = System.currentTimeMillis();   // Get current time in ms
		
		final Runnable updateTask = new Runnable() {
		    public void run() {
		      HandleTimer();
		    }
		  };
		 final TimerTask updateTimeTask = new TimerTask() {
		    @Override
		    public void run() { 
		      runOnUiThread( updateTask );
		    }
		  };
		timer.schedule(updateTimeTask,  0, 300 );  // start immediately, update interval 300 ms
    }

	/**
	 * One dot per 300 ms tick, so a three-second download adds about ten dots.
	 */
	protected void HandleTimer() {
		output.append(".");
	}

    /**
     * Does nothing when no timer is running, so repeated calls from run and startTimer are
     * harmless.
     */
    protected synchronized void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	/**
	 * Holds only the most recently started worker; earlier ones keep running to the end.
	 */
	public Thread thread;								// Background thread for downloads
    public final String THREAD_COMET_DAT = "THREAD_COMET_DAT";
    public final String THREAD_ELEM_REQUEST = "THREAD_ELEM_REQUEST";					// thread message
    
	@Override
	public void run() {
		startTimer();

		// The name of this thread, chosen in onClick or onActivityResult, selects the job. The
		// field holds only the last started thread.
		if( Thread.currentThread().getName().equals(THREAD_COMET_DAT)) {
			Message msg = new Message();
			msg.obj = OrbElem.readCometDat();
			cometDatHandler.sendMessage(msg); 
		}
		
		if( Thread.currentThread().getName().equals(THREAD_ELEM_REQUEST)) {
			Message msg= new Message();
			
			if( AstDySChk.isChecked() ) {
				String s = searchText.getText().toString();
				if( s==null && jplRequestString!=null ) s = jplRequestString;
				msg.obj = AstDySRequest( s  );
			} else {
				// jplRequestString holds the full request address prepared by onClick or
				// onActivityResult.
				if( jplRequestString != null ) msg.obj = JPL_Request( jplRequestString );
				else msg.obj = JPL_Request( searchText.getText().toString() );
			}
			elemRequestHandler.sendMessage(msg); 
		}
		// The timer stops only after the result message has been sent.
		if( timer != null) stopTimer();
	}

    // Handler result of thread
	Handler cometDatHandler = new Handler() {   
		public void handleMessage(Message msg) {
			if( msg.obj.equals(true) ) {
				output.setText(getString(R.string.CometDatOK)+"\n"+getString(R.string.File)+" "+ OrbElem.cometFileName);
			} else {
				output.setText( getString(R.string.CometDatFailed) );
			}
			searchComet.setEnabled( SystemUtils.fileExists(OrbElem.cometFileName) );
		}
	};

	// Handler result of thread
	Handler elemRequestHandler = new Handler() {   
		// On success it shows the new elements and the website button. On failure it shows the
		// message held in orbElem.name and clears orbElem, so OK then starts a new search.
		public void handleMessage(Message msg) {
			if( msg.obj.equals(true) ) {
				showOrbElem();
				visitJPL.setVisibility( View.VISIBLE );
				if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
					okBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP,TEXT_SIZE);
					cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP,TEXT_SIZE);
				}

			} else {
				output.setText( orbElem.name );
				orbElem = null; 
		        visitJPL.setVisibility( View.GONE );
			}
		}
	};

	/**
	 * Returns the preference slot for orbElem.name. An existing entry with that name keeps its
	 * slot. Otherwise a free slot is appended with prefIndex equal to the list size, e.g. 3 when
	 * three are stored. Once maxElements are stored, the slot of the oldest entry is reused. The
	 * list is re-sorted newest first before returning.
	 */
	public int checkList() {            // Check if elements in the list. Returns index
 		int ind, minInd = 0;
		// Starting at the current time makes any stored time count as older; only entries before a
		// name match are examined, because the loop stops there.
		long minVal = System.currentTimeMillis();

		for (ind=0; ind< elemList.size();  ind++) {
			if( elemList.get(ind).name.equals( orbElem.name ) ) 	break;
			if( elemList.get(ind).lastUsed < minVal ) {
				minVal = elemList.get(ind).lastUsed;
				minInd = ind;
			}
		}     
		ElemItem newItem = new ElemItem();
		newItem.lastUsed = System.currentTimeMillis();
		newItem.name = orbElem.name;

		// newItem enters the list only when the name is new; a match keeps its old lastUsed in the
		// list.
		if( ind >= elemList.size() ) {    // Elements are not in the list, add:
    		if( ind >= maxElements ) {     // list full => replace item with oldest use time
    			newItem.prefIndex = elemList.get(minInd).prefIndex;
    			ind = minInd; 
    			Log.d(TAG, "checkList Replace "  +elemList.get(ind).name+ " index: " + ind );
    			elemList.set(ind, newItem);
    		} else {                             // list not full => add to list
    			ind = elemList.size();
    			newItem.prefIndex = ind;
    			elemList.add( newItem );
     			Log.d(TAG, "checkList Add index: " + ind  );
    		}
    	}
		// int index hold the index in preferences
		ind = elemList.get(ind).prefIndex;  

		Collections.sort(elemList, new elemComparable());
		return ind;
    }

	/**
	 * Checks slots 0 to maxElements-1 and keeps those with a stored name; gaps are skipped but
	 * each item keeps its real slot number. A missing SaveTime reads as 0 and sorts last.
	 */
	public void getElementsList( SharedPreferences settings ) {    // Create list of previously searched asteroids
		int       ind;
		ElemItem  item;
		String    name;
	    
    	elemList = new ArrayList<ElemItem>();
    	ind = 0;
    	do {
    		name = settings.getString(OrbElem.settingName(ind)+"name", "" );
    		if( name != "" ) {
    			item = new ElemItem();
    			item.lastUsed = settings.getLong(OrbElem.settingName(ind)+"SaveTime", 0 );
    			item.name = name;
    			item.prefIndex = ind;
        		elemList.add( item );
    		}
    		ind++;
    	} while( ind < maxElements );
    	Collections.sort(elemList, new elemComparable());
    }

	/**
	 * With the full-width-space resource flag set, a proportional font is used and spaces become
	 * U+2001 em quads so the columns line up. The padding run before "=" is first shortened to
	 * keep lines narrow; otherwise the monospace font aligns the plain text.
	 */
	public void showOrbElem(){
		if( this.getResources().getBoolean(R.bool.useFullWidthSpace) ) {
			output.setTypeface( Typeface.DEFAULT );
			output.setText(orbElem.toString("\n").replaceAll("           =", "=").replaceAll(" ", "\u2001") );
		} else {
			output.setTypeface( Typeface.MONOSPACE );
			output.setText(orbElem.toString("\n") );	
		}
	}
}
