/*
 * Computes and shows an ephemeris for one chosen body: the Sun, the Moon, a planet, or a comet or
 * asteroid described by stored orbital elements. For the current observer and time it fills four
 * TextViews with rise, set and culmination, coordinates, physical data and coming event dates, and
 * draws a day-long elevation diagram. Most state is held in static fields (julDat/tdt/deltaT,
 * timeZoneHrs, obsLocation, planet, orbElem and the display flags). onCreate loads them from
 * SharedPreferences, onPause writes them back, and planetCalcAndDisp reads them on each
 * recomputation. A recomputation is triggered by the spinner, the day buttons, swipes and taps on
 * the diagram, results of child activities, and, in real-time mode, a Timer that posts to the UI
 * thread on aligned intervals. Position comes from one-shot LocationManager fixes or last-known
 * locations, and a reverse geocoder replies through a Handler to update the place name.
 */
package com.welvonix;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.text.Layout;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mhuss.AstroLib.Latitude;
import com.mhuss.AstroLib.Longitude;
import com.mhuss.AstroLib.LunarCalc;
import com.mhuss.AstroLib.NoInitException;
import com.mhuss.AstroLib.ObsInfo;
import com.mhuss.AstroLib.TimePair;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import sylelor.forms.ARActivity_Class;
import sylelor.forms.LanguageSelector;
import sylelor.forms.Location_Input_Class;
import sylelor.forms.Location_Input_OSM;
import sylelor.forms.PermissionCheckerX;
import sylelor.utils.AnglePair;
import sylelor.utils.AstroUtils;
import sylelor.utils.DateTimeUtils;
import sylelor.utils.EphemUtils;
import sylelor.utils.FormatterUtils;
import sylelor.utils.GeoCoordinate;
import sylelor.utils.GeoUtils;
import sylelor.utils.OnSwipeTouchListener;
import sylelor.utils.OrbElem;
import sylelor.utils.PhysEph;
import sylelor.utils.PlanetoidData;
import sylelor.utils.RequestGeoCoder;
import sylelor.utils.RiseSet;
import sylelor.utils.Saf;
import sylelor.utils.SystemUtils;
import sylelor.utils.WhatsNew;

/**
 * Serves as the touch listener for outText2 (date lines open a jump dialog), as the
 * LocationListener that takes one fix per activation, and as the Runnable body for a background
 * aspect calculation.
 */
public class WelvoNix extends Activity implements View.OnTouchListener, LocationListener, Runnable {
    
    /**
     * Thread name that run() checks before computing the aspect table, so this Runnable only does
     * that work on a thread with this name.
     */
    protected static final String THREAD_ASPECTS = "THREAD_ASPECTS";
    /**
     * Dialog ids handled in onCreateDialog: JUMP_TO_ID confirms a jump to the date on a tapped
     * outText2 line, and INFO_DIALOG shows the about text.
     */
    final static int JUMP_TO_ID = 0;
    final static int INFO_DIALOG = 1;
    // Menu-Id's
    private static final int Menu_Copy = 3;
    private static final int Menu_Info = 4;
    private static final int Menu_Settings = 5;
    private static final int Menu_Night = 6;
    private static final int Menu_ClearPlanetoidList = 7;
    private static final int Menu_Homepage = 8;
    private static final int Menu_Guide = 9;
    private static final int Menu_CLOSE = 20;
    private static final int Menu_Test = 100;
  
    // REQUEST-IDs
    private static final int Date_Set = 1;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult;
     * Menu_ShowOrbElem is used as a menu item id and a dialog id, not as a request code.
     */
    private static final int Location_Set = 2;
    private static final int Menu_ShowOrbElem = 11;   
    /**
     * Equals the spinner position of the "new asteroid" entry; onPause compares the selected id
     * with it so that this entry is never stored as the saved selection, and a restart does not
     * reopen the picker.
     */
    private static final int SELECT_PLANETOID = 10;
    /**
     * Request code for the storage-tree picker launched through Saf when file access is denied;
     * its result is handed to Saf.onActivityResultTree.
     */
    private static final int DOCUMENTS_TREE_SAF = 101;
    
    // Parameter
    public static final String TAG = "WelvoNix";
    /**
     * Paragraph marker from resources that appears in the line-format strings; before display it
     * becomes a newline in landscape short-lines mode and is removed otherwise.
     */
    public static String PARA;

    public static final String PREFS_NAME = "WelvoNixSettings";  // in Settings verwendet
    public static boolean dateFormatSystem = false;
    /**
     * Body index used by the calculations: -1 none, 0 Sun, 1..9 as mapped from the spinner, 10
     * Moon, 11 the planetoid held in orbElem.
     */
    public static int planet = -1;              // current planet index, default value
    /**
     * Static handle to this activity, also used as the Context of the toasts raised from the
     * diagram's swipe listener.
     */
    public static Context context;              // needed for visibilityView
    /**
     * Kept so each new date toast cancels the one before it, rather than queueing behind it when
     * the user swipes quickly.
     */
    private static Toast toast = null;          
    private Spinner spinner;
    /**
     * Created lazily in makevisibilityView and added to layout ll1 once; null until the first
     * display with showVisibilityView on.
     */
    private VisibilityView visibilityView = null;
    private ScaleGestureDetector mScaleDetector;
    public static final boolean INCL_PLUTO = true;
    
    //  Daten
    public static double julDat;                             // julian Date = UTC
    /**
     * TDT minus UT in days, taken from DateTimeUtils.CalcDeltaT(julDat); dispDateInfo multiplies
     * it by 86400 to show seconds.
     */
    public static double deltaT;
    /**
     * Time argument for every ephemeris call; event times shown to the user subtract deltaT again
     * to get back to UT before formatting.
     */
    public static double tdt;                                // == julDat + deltaT

    /**
     * May be fractional, e.g. 5.5; ObsInfo receives it rounded to whole hours, while all displayed
     * times use the exact value.
     */
    public static double timeZoneHrs;                        // Abweichung vom UTC in Stunden
    /**
     * Used only in real-time mode: the timer sets julDat to now plus this shift, so a chosen time
     * keeps running; e.g. jumping two hours ahead stores about 0.0833.
     */
    public static double timeShift;                          // Abweichung der Reale Zeit von julDat, in Tagen
    /**
     * Milliseconds to add to the system clock, set from the fix time in onLocationChanged; the
     * timer divides it by 86400000 to get days.
     */
    static long clockCorrection = 0;                         // Uhrkorrektur in msec, vom GPS bei Empfang ermittelt.
    
    // Position
    public static Location obsLocation;                      // Beobachtungsort mit seinen Koordinaten
    /**
     * Location last sent to the geocoder; a new fix more than 100 m from it (or null here) resets
     * obsName to the generic GPS/network label and may start a new lookup.
     */
    private Location obsNameBufferLocation = null;            // Beobachtungsort, fuer den der Name ermittelt wurde
    public static String obsName = "Default Location";       // Name des Ortes, oder String Needed for visibilityViev
   
    /**
     * Intent for the planetoid picker, started when the spinner's "new asteroid" entry is chosen.
     */
    protected Intent selPlanetoidIntent;                     // PlanetoidDialog
    /**
     * Helper instance whose getElementsList fills SelectPlanetoid.elemList for the spinner and
     * which builds the comet-edition elements.
     */
    protected SelectPlanetoid sp = new SelectPlanetoid();    // für getElementsList
   
    
    // nur für interne Anzeige und Settings
    public static float textSize = 21;                           // Schriftgrosse
    /**
     * When true, the next spinner selection event is swallowed once and the flag is cleared.
     */
    boolean notListenSpinner = false;                
    /**
     * Set by buildSpinner and cleared by the first selection event; while set, selectSpinner maps
     * any stored index above 10 to 11, the first planetoid entry of the new list.
     */
    boolean spinnerChanged = true;                           // true => Spinner-Liste wurde neu aufgebaut
    public static boolean realTime;                          // periodic update if true
    /**
     * Index of the chosen planetoid's slot in SharedPreferences, taken from elemList when a
     * spinner entry above position 10 is chosen.
     */
    public static int elemIndex;                             // Asteroid-Element-Index
    public static OrbElem orbElem;                           // Orbital Elements
    /**
     * Written by RiseSet.getTimesExtended: [0] rise and [1] set azimuth in radians; the display
     * treats values at or below -9 as no rise or set and prints ----.
     */
    public static double azimuts[] = new double[3];          // Aufgangs- und Untergangsazimut der Kreises, oder Nordpol
    /**
     * Format codes indexed by dmsMode (DMS_Mode, DM_Mode, D_Mode) for AstroUtils.HMSStrg/DMSStrg;
     * shortDE_Form is used for azimuth and altitude, DE_Form for declination, latitude and
     * ecliptic values.
     */
    public static final String[] RA_Form    = new String[] {"dms1","dm2","d4"};
    public static final String[] DE_Form    = new String[] {"dms0","dm1","d3"};
    public static final String[] shortDE_Form = new String[] {"dm0","dm0","d2"};
    /**
     * 0, 1 or 2 as in DMS_Mode, DM_Mode, D_Mode; also selects the coordinate format handed to the
     * location input screen.
     */
    public static int dmsMode;
    public static final int DMS_Mode=0, DM_Mode=1,  D_Mode=2;
    
    public static boolean shortLines;          // new Menu Option
    public static boolean hapticFeedback;      // new Menu Option
    public static boolean nightVision;         // Rot_Modus
    public static boolean showJDdeltaT;        // Julianisches Datum und deltaT anzeigen                                   
    public static boolean showAzimutal;        // Azimut und Hoehe
    public static boolean azimFromNorth;       // Azimuth from North, or from South
    public static boolean showSidTime;         // Stundenwinkel, Ortszeit, Sternzeit fuer Planeten
    public static boolean showEcliptical;      // Ekliptikale Koordinaten
    public static boolean showPhysical;        // Physikalische Ephemeriden, Helligkeit, Phasenwinkel,..
    public static boolean nut_aberr_Corr;      // Berücksichtigung von Nutation und Aberration
    public static boolean realMoonAge;         // echte Mondphase, im Verlauf des Mondmonats
    public static boolean showTimeZoneOffset;  // display extra line  with local solar time offset
    public static boolean azElGon;             // Azimut und Elevation, Winkel in Gon
    public static boolean showProvider = false; // location provider
    
    /**
     * When false, makevisibilityView hides an existing diagram and skips its sampling.
     */
    public static boolean showVisibilityView;         // visibility view is shown
    public static String defaultLanguage;             // fuer Sprachumschaltung
    public static String currentLanguage;             // Sprache in Settings
    public static Locale currentLocale = Locale.getDefault();
    public static String datePattern;
    public static String timePattern;
    /**
     * Pattern the JUMP_TO_ID dialog uses to parse a tapped outText2 line back into a date, so each
     * block that writes outText2 sets it to the pattern it printed with.
     */
    public static String out2Pattern;  // Muster fuer die Datumszeilen in outText2
    /**
     * Night mode only: whether the on-screen menu button is shown; its default at first start
     * depends on the device lacking a hardware menu key.
     */
    public static boolean nightMenuVisible = true;

    /**
     * Passed to requestLocationUpdates as minimum interval; the timer also uses it to decide when
     * to reactivate location updates.
     */
    private static final int MIN_LOCATION_UPDATE_TIME = 60000;  // minimum time between location updates, in milli-seconds
    private static final int MIN_LOCATION_UPDATE_DISTANCE = 1000;   // minimum distance between location updates, in meters  
    /**
     * Also the alignment grid of the timer: ticks are scheduled to land on multiples of this many
     * milliseconds of corrected clock time.
     */
    public static long updateIntervalMillis = 10000;  // minimum time between calc of display update, in milli-seconds 1000=1sec

    /**
     * Static so other classes of the app can reach them; assigned from the layout in onCreate.
     */
    public static TextView headline;
    public static TextView datText;
    public static TextView outText;
    public static TextView outText2;
    
    /**
     * Text of the tapped outText2 line with its label and date split by a newline and any trailing
     * "(...)" removed; read by the JUMP_TO_ID dialog.
     */
    static String dateLine = "";          // live date Line for accurate change date dialog
    /**
     * Turned off when a manual location is set; then activateGPS returns at once and
     * planetCalcAndDisp does not fetch a current location.
     */
    private boolean useGPSPosition = true;               // Geo-locaität durch GPS oder NW
    protected LocationManager locationManager;
    
    /**
     * Null means no timer runs; startTimer always installs a fresh one and stopTimer resets it to
     * null, which lets callers test for a running timer.
     */
    Timer timer = null;
    boolean resumed = false;              // between onResume and onPause; only then may dispDateInfo start the timer
    
    /**
     * Time of the last fix in milliseconds; once a minute has passed since it, the timer
     * reactivates location updates.
     */
    long lastGPStime = 0;    
    /**
     * Up to three event times (TDT) written by EphemUtils.AspectTable and read by dispAspects;
     * entries not above zero are skipped.
     */
    double aspects[] = new double[3];
    /**
     * Guard so run() does not start a second aspect calculation while one is in progress;
     * dispAspects also clears it.
     */
    boolean aspectsRunning = false;
    private String compileDat;
    Thread thread ;
    HorizontalScrollView hsv;

    /**
     * Restores theme, window mode, settings, time and location, builds the views and spinner, then
     * registers listeners; calculation itself starts from onResume via the spinner selection.
     */
    @Override
public void onCreate(Bundle savedInstanceState) {                              // onCreate
        super.onCreate(savedInstanceState);

        // A restart may pass the theme as an intent extra; otherwise the Material or Holo default
        // of the API level is used, and older devices keep the manifest theme.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            setTheme(getIntent().getIntExtra("theme",android.R.style.Theme_Material));
        } else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {  
            setTheme(getIntent().getIntExtra("theme",android.R.style.Theme_Holo));
        }
                      
        String[] permissions = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                 Manifest.permission.ACCESS_FINE_LOCATION 
                };
        
        // Write storage and fine location are requested together; the answers come back in
        // onRequestPermissionsResult under MULTIPLE_PERMISSIONS.
        PermissionCheckerX.askMultiplePermissions(this, permissions);
        
        // The comet file lives in the app directory from Saf; it is derived again whenever write
        // permission is granted later.
        OrbElem.cometFileName = Saf.getAppDir(this)+"/comets.dat";
        
        // writeChecked is static, so the storage probe runs once per process and later creations
        // only log the directory found.
        if (!SystemUtils.writeChecked)  // SDcard mounted for Write ?
           SystemUtils.checkSD(this,true); 
        else Log.d(TAG,"Welvonix.onCreate: SystemUtils.writeableDir =  " + SystemUtils.writeableDir);        
        
        // Stored before any view is built so that code reaching the static context during setup
        // finds this activity.
        context = this;                                      // fuer VisibilityView nötig
        Location_Input_Class.TAG = TAG;
        Log.d(TAG,"Welvonix onCreate");
       
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Read once here because many formatted lines use it and it must match the marker in the
        // line resources.
        PARA = getString(R.string.PARA);    // sich öfter benötigtes "Absatz"-Symbol  
        
        // create static OrbElem object for Comet Edition
        if (this.getPackageName().contains("neowise")) {
            // Comet-edition packages load their element set into the static orbElem here, before
            // any calculation for planet 11 can need it.
            orbElem = sp.cometEditionElements(settings);
        }
        long now=System.currentTimeMillis();
        long lastChange = settings.getLong("lastChange", 0);
        // Night vision is restored only if settings were saved less than 50,000,000 ms (about 13.9
        // hours) ago; otherwise the static value is kept.
        if((now-lastChange)<50000000L) nightVision = settings.getBoolean("nightVision", false);        
        if ( nightVision ) {
            // Full screen without title only on pre-Honeycomb devices or devices with a hardware
            // menu key, since the action bar is otherwise the way to reach the menu.
            if((Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)|| (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH && ViewConfiguration.get(WelvoNix.this).hasPermanentMenuKey())   ){
                try {
                      // requestWindowFeature must run before setContentView at the next step, or
                      // the window rejects it; failures are only printed.
                      requestWindowFeature(Window.FEATURE_NO_TITLE);
                      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,	                              
                          WindowManager.LayoutParams.FLAG_FULLSCREEN);      
                } catch (Exception e) { e.printStackTrace();}
            }
        }      
        // On newer devices night mode also hides the status bar so no bright system area is shown.
        if (nightVision && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        
        // Must come after the window feature request and before any findViewById below.
        setContentView(R.layout.main);
       
        // Initialising and localising
    
        headline = (TextView) findViewById(R.id.headline);
        spinner  = (Spinner)  findViewById(R.id.spinner);
        datText  = (TextView) findViewById(R.id.datText); 
        outText  = (TextView) findViewById(R.id.outText);
        outText2 = (TextView) findViewById(R.id.outText2);
        // outText2 gets this activity as touch listener so a tap on an event date can offer a jump
        // to that date.
        outText2.setOnTouchListener(this);     // fuer onTouch-Ereignis
        
        // Sprache 
        defaultLanguage =  FormatterUtils.getDefaultLanguage();
        // "0" means follow the system language; the value is handed to Settings so its screen
        // starts from the stored choice.
        currentLanguage = settings.getString("language", "0");
        Settings.newLanguage = currentLanguage;  // siehe PreferenceManager und Settings
       
        // The field's current value is the fallback, so a first start keeps the static default.
        realTime = settings.getBoolean("realTime", realTime); 
        
        // Default Zeit und Datum                                      
        julDat = DateTimeUtils.nowJulDat();       // Julianisches Datum, UTC
        // A fresh start has no bundle, so getDouble on null throws NullPointerException and the
        // catch block supplies the defaults instead.
        try {
            timeZoneHrs = savedInstanceState.getDouble("zeitZone");    // in Stunden
            timeShift = savedInstanceState.getDouble("timeShift");
            // In real-time mode the saved offset is applied to the current clock so the displayed
            // time keeps running; otherwise the saved fixed date is restored.
            if (realTime) julDat = DateTimeUtils.nowJulDat() + timeShift;
            else julDat = savedInstanceState.getDouble("julDat");      // alter while not realTime 
        
        } catch (NullPointerException e) {                
            // Default zone is the system one unless the last session stored a different zone
            // (isSystemTimeZone false).
            timeZoneHrs = DateTimeUtils.GetCurrentTimeZone();                               
            timeShift = 0;
            boolean isSystemTimeZone = settings.getBoolean("isSystemTimeZone", true);   
            if (!isSystemTimeZone) {
                timeZoneHrs = settings.getFloat("timeZoneHrs", (float) DateTimeUtils.GetCurrentTimeZone());
            }
        }
        // deltaT and tdt must be derived before anything calculates; dispDateInfo recomputes them
        // whenever julDat changes.
        deltaT = DateTimeUtils.CalcDeltaT(julDat);
        tdt = julDat  + deltaT;
        
        // Default 11 selects the planetoid; onResume then selects the spinner entry from the saved
        // spinnerSelection.
        planet = settings.getInt("planet", 11);
        
        dmsMode = settings.getInt("dmsMode",dmsMode);

        showJDdeltaT = settings.getBoolean("showJDdeltaT",false); 
        showProvider = settings.getBoolean("showProvider",false);
        showVisibilityView = settings.getBoolean("showVisibilityView",true);
        azimFromNorth = settings.getBoolean("azimFromNorth",true);
        showAzimutal = settings.getBoolean("showAzimutal",true);
        showSidTime = settings.getBoolean("showSidTime",true); 
        showEcliptical = settings.getBoolean("showEcliptical",false);
        nut_aberr_Corr = settings.getBoolean("nut_aberr_Corr",false);
        showPhysical = settings.getBoolean("showPhysical",true);
        realMoonAge = settings.getBoolean("realMoonAge",false);
        showTimeZoneOffset = settings.getBoolean("showTimeZoneOffset",false);
        shortLines = settings.getBoolean("shortLines",false);
        
        hapticFeedback = settings.getBoolean("hapticFeedback",true); 
        dateFormatSystem = settings.getBoolean("dateFormatSystem", true);  
        
        
        // Default shows the menu button only on Ice Cream Sandwich and later when the device has
        // no hardware menu key.
        nightMenuVisible = settings.getBoolean("nightMenuVisible", Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !ViewConfiguration.get(WelvoNix.this).hasPermanentMenuKey() );
        azElGon = settings.getBoolean("azElGon",false);
        // Restoring the time of the last geocoder request keeps its rate limit across restarts.
        RequestGeoCoder.t0 = settings.getLong("RequestGeoCoder.t0", 0); 

        ARActivity.SUM_SIZE     = settings.getInt("arSUM_SIZE",ARActivity.SUM_SIZE);   
        ARActivity.drawEcliptic = settings.getBoolean("drawEcliptic",ARActivity.drawEcliptic);
        
        SelectPlanetoid.maxElements = settings.getInt("maxElements", SelectPlanetoid.maxElements);
        SelectPlanetoid.checkAstDyS = settings.getBoolean("checkAstDyS", SelectPlanetoid.checkAstDyS);
        
        // Default size is the textSize integer resource times screen density, giving pixels to
        // match COMPLEX_UNIT_PX.
        textSize = settings.getFloat("textSize", getResources().getInteger( R.integer.textSize ) * getBaseContext().getResources().getDisplayMetrics().density  );        
        
        setTextSize();
        
        // GPS Adresse und Ortsname Initialisieren
        final String default_latitude  = getString(R.string.DefaultLatitude);  
        final String default_longitude = getString(R.string.DefaultLongitude);  
        final String mem_provider = getString(R.string.MemProvider);  
        
        locationManager =  (LocationManager) this.getSystemService(Context.LOCATION_SERVICE); 
        useGPSPosition = settings.getBoolean("useGPSPosition", true);     
        
        // The provider string is a resource label marking this as a remembered location rather
        // than a live fix.
        obsLocation = new Location(mem_provider);   // Default GPS-Adresse

        // Float.valueOf on the resource defaults can throw; then the trace is printed and the
        // remaining assignments in this block are skipped.
        try {
        obsLocation.setLatitude(settings.getFloat("location.lat", Float.valueOf(default_latitude)));
        obsLocation.setLongitude(settings.getFloat("location.long", Float.valueOf(default_longitude)));
        obsName = settings.getString("location.name", getString(R.string.DefaultLocation));
        // getCurrentLocation falls back to this location when the location service throws.
        sylelor.utils.GeoUtils.defaultLoc = obsLocation;
        } catch (Exception e) { e.printStackTrace(); } 
        
        // create new thread calculating obsName from given obsLocation
        if (obsName.equals(getString(R.string.GPSLoc)) || obsName.equals(getString(R.string.NetLoc)) ){
            Log.d(TAG,"onCreate Request Geocoder " + obsLocation.getLatitude() + "  " + obsLocation.getLongitude());         
            // Only a generic GPS/network label gets replaced: the geocoder thread posts an address
            // to locDisplayHandler, which sets obsName and redraws the header.
            new RequestGeoCoder(this, obsLocation, locDisplayHandler);  // obsName will be updated by RequestGeoCoder
        }
        selPlanetoidIntent = new Intent(this, SelectPlanetoid.class);         
        // The adapter is in place before the listener is registered below, so building it does not
        // trigger a calculation.
        buildSpinner();  // und Spinner-Anzeigenliste erstellen
              
        spinner.setOnItemSelectedListener(new spinnerItemSelectedListener());  
        
        // Only called when on, because setNightVision paints the red theme but never restores day
        // colours; leaving night mode restarts the activity.
        if (nightVision) setNightVision(nightVision);   
        
       
        // A pinch on the activity's touch events resizes all text; onTouchEvent passes every event
        // to this detector.
        mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            
            // when a scale gesture is detected, use it to resize the text
            
            @Override

            public boolean onScale(ScaleGestureDetector detector) {
                
                // Damped scaling: factor f changes size by (5+f)/6, so f = 1.6 gives 1.1 and 21 px
                // becomes 23.1 px.
                textSize = (float) (textSize * ((5.0f + detector.getScaleFactor())/6.0));
                setTextSize();
                Log.d(TAG,"zoom1 detector.getScaleFactor: " + detector.getScaleFactor());
                // Returning false makes the detector keep accumulating, so each call sees the
                // factor since the gesture began and growth compounds across callbacks.
                return false;
            }                
        });

        SystemUtils.configureActionBar(this);
        if (nightVision) {
            try {
                 // Black bar for night mode; display options 0 removes title and icon so no bright
                 // text shows.
                 setActionBarColor(Color.BLACK);            
                 if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)    getActionBar().setDisplayOptions(0);
            } catch (Exception e) {}
      
        } else setActionBarColor(getResources().getInteger(R.integer.actionBarBlue));
        
        // Shows the release notes once for versions from whatsNewSince on, tracked in the same
        // preferences file.
        WhatsNew.showWhatsNew(this, R.string.whatsNewTitle, R.string.whatsNewText, "WelvoNixSettings",
        		getResources().getInteger( R.integer.whatsNewSince ) );

        Saf.androidQLamento(this);  
        String filePath = SystemUtils.writeableDir+Location_Input_Class.LOCATION_FILE_NAME0; 
        // Probes whether the location file in the writable directory can be accessed; on denial or
        // error the user is asked to grant a directory tree through SAF.
        int fileAccess = Saf.checkFileAccess(this,filePath);
        if (fileAccess == Saf.FILE_ACCESS_DENIED || fileAccess == Saf.FILE_ACCESS_ERROR){ 
            // ask for user-permission for SAF access to the storage directory
            Saf.displayInfoAndPickTree(this,R.string.AndroidQFileHint,SystemUtils.writeableDir,DOCUMENTS_TREE_SAF);          
        }
        
    } // *** onCreate *** 
    
    /**
     * Every touch reaching the activity goes to the scale detector; returning true consumes the
     * event.
     */
    @Override   
	public boolean onTouchEvent( MotionEvent motionEvent ) {
        Log.d(TAG,"onTouchEvent for mScaleDetector" );
	    mScaleDetector.onTouchEvent(motionEvent); // Let the ScaleGestureDetector inspect all events.
        return true;
	}    

    
    /**
     * Applies textSize in pixels to the three text blocks and 1.5 times that to the headline;
     * called at start and after each pinch step.
     */
    protected void setTextSize(){   // after Pinch Zoom       
        outText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        outText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        datText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        headline.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(1.5*textSize)); 
    }
    
    /**
     * Tints the action bar on Honeycomb and later; any exception, e.g. when no action bar exists,
     * is ignored.
     */
    protected void setActionBarColor( int dColor) {
        try {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
                {   ActionBar ab =  getActionBar();
                    ColorDrawable colDraw = new ColorDrawable(dColor);
                    ab.setBackgroundDrawable(colDraw);
                }
        } catch (Exception e) { }                  
    }
 
    /**
     * Re-applies language and orbital element names, reselects the saved spinner entry (which
     * triggers a calculation), then starts the real-time timer and location updates.
     */
    @Override                                                                                                  
    protected void onResume() {
        super.onResume();
        resumed = true;
        Log.d(TAG,"Welvonix onResume");
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        defaultLanguage =  FormatterUtils.getDefaultLanguage();
        currentLanguage = settings.getString("language", "0");
        Log.d(TAG,"Welvonix onResume,   defaultLanguage: "+ defaultLanguage + ",  newLanguage: " + Settings.newLanguage + ", nightMenu: " + WelvoNix.nightMenuVisible);         
        // The locale is set before the spinner selection so the strings of the following
        // calculation use it.
        changeLocale(currentLanguage);                                  
        OrbElem.setNames(getResources().getTextArray(R.array.orbital_elements_names));
        final int spinnerSelection = settings.getInt("spinnerSelection", 0);     // default = Sun
        
        // Selecting the entry fires spinnerItemSelectedListener, which runs planetCalcAndDisp for
        // the body.
        selectSpinner(spinnerSelection);        
        
        // Checks for null so a timer already started by dispDateInfo is not doubled.
        if(timer == null && realTime) startTimer();        
        if (useGPSPosition) activateGPS();                  
        
    } 
    
    /**
     * Stores time, zone, real-time offset and spinner position for recreation; onCreate reads the
     * first three from the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle instanceState) {                               
        instanceState.putDouble("julDat",julDat);
        instanceState.putDouble("zeitZone", timeZoneHrs);        
        instanceState.putDouble("timeShift", timeShift);        
        instanceState.putInt("spinnerSelection", (int) spinner.getSelectedItemId());
        Log.d(TAG,"WelvoNix onSaveInstanceState: settings saved");                  
    }

    /**
     * Stops timer and location updates first, then writes every persistent setting so onCreate can
     * restore the session.
     */
    @Override public void onPause() {                                       // onPause
        super.onPause();
        resumed = false;
        // resumed is cleared before the timer stops, so a late callback calling dispDateInfo
        // cannot start a new one.
        stopTimer();
        if(locationManager!=null)  locationManager.removeUpdates(this);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("planet", planet);   
        if (spinner.getSelectedItemId() != SELECT_PLANETOID) editor.putInt("spinnerSelection",  (int) spinner.getSelectedItemId());
        editor.putFloat("timeZoneHrs", (float) timeZoneHrs);
        boolean isSystemTimeZone = false;
        // Exact comparison with the current system zone; any difference stores the zone as
        // user-chosen and onCreate then restores timeZoneHrs from here.
        if ( timeZoneHrs ==  DateTimeUtils.GetCurrentTimeZone()   ) isSystemTimeZone = true;        
        editor.putBoolean("isSystemTimeZone", isSystemTimeZone);
        
        editor.putInt("dmsMode", dmsMode);   
        editor.putInt("maxElements", SelectPlanetoid.maxElements);
        editor.putInt("arSUM_SIZE", ARActivity.SUM_SIZE);
        editor.putBoolean("checkAstDyS", SelectPlanetoid.checkAstDyS);
        
        editor.putBoolean("showJDdeltaT", showJDdeltaT);
        editor.putBoolean("showVisibilityView", showVisibilityView);
        editor.putBoolean("useGPSPosition", useGPSPosition);
        editor.putBoolean("azimFromNorth", azimFromNorth);
        editor.putBoolean("showAzimutal", showAzimutal);
        editor.putBoolean("showSidTime", showSidTime);
        editor.putBoolean("showEcliptical", showEcliptical);
        editor.putBoolean("nut_aberr_Corr", nut_aberr_Corr);
        editor.putBoolean("showPhysical", showPhysical);
        editor.putBoolean("showProvider", showProvider);
        editor.putBoolean("realMoonAge", realMoonAge);
        editor.putBoolean("showTimeZoneOffset", showTimeZoneOffset);
        editor.putBoolean("shortLines", shortLines);
       
        editor.putBoolean("hapticFeedback", hapticFeedback);        
        editor.putBoolean("nightVision", nightVision);
        editor.putBoolean("realTime", realTime);
        editor.putBoolean("dateFormatSystem", dateFormatSystem);
        editor.putBoolean("azElGon", azElGon);             
        // Time of saving; onCreate keeps night vision only if this is recent.
        editor.putLong("lastChange",System.currentTimeMillis());
  
        editor.putBoolean("nightMenuVisible",WelvoNix.nightMenuVisible);            
        editor.putString("location.name", obsName);
        editor.putFloat("location.lat", (float) obsLocation.getLatitude());
        editor.putFloat("location.long", (float) obsLocation.getLongitude());
        
        // Pixel size of outText, which may differ from the field after a pinch only if setTextSize
        // was not called.
        editor.putFloat("textSize", outText.getTextSize() );  
        editor.putLong("RequestGeoCoder.t0", RequestGeoCoder.t0);
 
        editor.putInt("arSUM_SIZE", ARActivity.SUM_SIZE);
        editor.putBoolean("drawEcliptic", ARActivity.drawEcliptic);
 
        editor.putLong("savedAt", System.currentTimeMillis());
        editor.commit();      
        Log.d(TAG, "WelvoNix onPause: settings saved, spinner: " + spinner.getSelectedItemId());
    }   // onPause
    
    /**
     * Handles answers for location, camera, write storage and the combined start-up request; only
     * camera and write have effects beyond logging.
     */
    @Override
public void onRequestPermissionsResult(int requestCode,
                                            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PermissionCheckerX.LOCATION_REQUEST:    // location request
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG,"LOCATION_REQUEST permission granted"); 
                } else {
                    Log.d(TAG,"LOCATION_REQUEST permission denied"); 
                }
                return;
            case PermissionCheckerX.CAMERA_REQUEST:    // camera request
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG,"CAMERA permission granted"); 
                    // A granted camera opens the AR activity; the Guide menu also calls this
                    // method directly with a grant when permission is already held.
                    startActivity(new Intent(this, ARActivity.class));
                    
                } else {
                    Log.d(TAG,"CAMERA permission denied"); 
                    Toast.makeText(this, getString(R.string.Permission) + " "  + getString(R.string.pCamera)+ " " +getString(R.string.denied)   + "!", Toast.LENGTH_LONG).show();
                }
                return;
            case PermissionCheckerX.WRITE_REQUEST:    // write request
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // you've got permission
                    SystemUtils.checkSD(this,true);
                    // Write access may change the usable storage, so the storage check runs again
                    // and the comet file path is derived anew.
                    OrbElem.cometFileName = Saf.getAppDir(this)+"/comets.dat";
                    Log.d(TAG,"WRITE_EXTERNAL permission granted"); 
                } else {
                    Log.d(TAG,"WRITE_EXTERNAL permission denied"); 
                }
                return;
            // permissions and grantResults are parallel arrays; each denied name is collected, and
            // a granted write permission triggers the storage re-check.
            case PermissionCheckerX.MULTIPLE_PERMISSIONS:
                 // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0) {
                        String neededPermissions ="";
                        for (int i = 0; i < permissions.length; i++) {
                            String permission = permissions[i];
                            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                                neededPermissions = neededPermissions + "\n" + permission ;
                                Log.d(TAG,"permission denied:  " + permission);
                            } else {
                                if (permission.contains("WRITE")) {
                                    SystemUtils.checkSD(this,true);
                                    OrbElem.cometFileName = Saf.getAppDir(this)+"/comets.dat";    
                                }
                                Log.d(TAG,"permission granted: " + permission);
                            }
                        }
                    }
                    return;
        } // switch
    }
    
    /**
     * The locale is applied again before super so a system configuration change does not switch
     * the app back to the device language.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {          
        Log.d(TAG,"WelvoNix onConfigurationChanged");              
        changeLocale(currentLanguage);                                         
        super.onConfigurationChanged(newConfig); 
    }   
 
// ************** Timer-Routinen *******************
    
    protected void startTimer(){
        // Schedules updates on multiples of updateIntervalMillis of corrected time and reschedules
        // itself when a tick drifts more than 500 ms past a boundary.
        timer = new Timer("WelvoNixTimer");              
        final Runnable updateTask = new Runnable() {  
            @Override
            public void run() {
                Log.d(TAG,"Timer: updateTask");  
                // Location updates stop after each fix, so they are reactivated here once at least
                // MIN_LOCATION_UPDATE_TIME has passed since the last one.
                if( useGPSPosition && ((System.currentTimeMillis()-lastGPStime)>=MIN_LOCATION_UPDATE_TIME))  activateGPS();  // alle Minute        
                // Current time plus GPS clock correction (ms to days) plus the user's offset, e.g.
                // clockCorrection 1500 ms adds about 0.0000174 days.
                julDat  = DateTimeUtils.nowJulDat() + clockCorrection/86400000.0 + timeShift; // ms->tage
                planetCalcAndDisp(planet);  
                // realMod gives how far past the last grid point this tick ran; e.g. at 10000 ms
                // interval a tick at ...20700 ms is 700 ms late, so the timer is rebuilt and
                // realigned.
                if (AstroUtils.realMod(System.currentTimeMillis()+clockCorrection+timeShift*86400000.0,updateIntervalMillis)>500) {  // Abweichung in msec  //Restart  
                    stopTimer();
                    Log.d(TAG,"   Restart Timer, Delta [ms]: "+ (long) AstroUtils.realMod(System.currentTimeMillis()+clockCorrection+timeShift*86400000.0,updateIntervalMillis));  // Abweichung in msec  //Restart
                    startTimer();
                }
            }
             
        }; // runnable
        
        TimerTask regularTask = new TimerTask() {
            @Override
            public void run() {
                // Timer threads cannot touch views, so the calculation is posted to the UI thread.
                runOnUiThread( updateTask );
            }
        }; 
        
        // First delay is the time to the next grid point: with interval 10000 and corrected time
        // ending in ...3200 ms, the first tick comes after 6800 ms, then every 10000 ms.
        timer.schedule(regularTask,updateIntervalMillis-(int) AstroUtils.realMod(System.currentTimeMillis()+clockCorrection+timeShift*86400000.0,updateIntervalMillis)   , updateIntervalMillis);
    }
    
    /**
     * Safe to call when no timer runs; cancel and purge drop pending tasks and the null marks the
     * timer as stopped.
     */
    protected void stopTimer(){
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
            Log.d(TAG,"stopTimer");
        }
    }
    
    // ******************** Klicks auf Benutzerschaltflächen  - Menu ****************
    
    Handler locDisplayHandler= new Handler(){           // erhaelt Geocoder-Informationen fuer Initialisierung 
        // Receives the geocoder answer on the UI thread; a non-empty place name replaces obsName
        // and only the header lines are redrawn.
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==RequestGeoCoder.MSG_ADDRESS){              // msg.what = type der Ausloesung,   see RequestGeoCoder, geoHandler
                Address answer = (Address) msg.obj;
                if (answer!=null && RequestGeoCoder.getLocName(answer) !=""){
                    obsName= RequestGeoCoder.getLocName(answer) ;
                    Log.d(TAG,"locDisplayHandler   Answer: " + obsName);  
                    // dispObsInfo appends to datText, so the date line is rewritten first; false
                    // keeps it from fetching a location again.
                    dispDateInfo(false);
                    dispObsInfo(false);
                }               
            }
        }
    }; 
    
    /**
     * Runs on the UI thread and shows the aspect table computed by run(), passing the count from
     * arg1.
     */
    Handler aspectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dispAspects(msg.arg1);  
        }
    };
    
    @Override
     public void run() {   // Runnable
        // Computes the aspect table off the UI thread and hands the result to aspectHandler;
        // aspectsRunning prevents overlapping runs.
        if(thread.getName().equals(THREAD_ASPECTS)){
            if (!aspectsRunning){
                Message msg = new Message();
                aspectsRunning = true;
                aspects = new double[3];
                msg.arg1=EphemUtils.AspectTable(planet, orbElem,tdt,aspects);   // period to table
                // The flag is checked again because dispAspects clears it; a cleared flag means
                // the result is no longer wanted and is not posted.
                if (aspectsRunning) aspectHandler.sendMessage(msg);               
                aspectsRunning = false;
            }
        }
    }
    
    /**
     * The menu is rebuilt on each opening, so the night/day label and the orbital-elements item
     * follow the current state.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();  
        menu.add(0, 1, Menu.NONE, "  " + getString(R.string.Menu_Date));     // Datum
        menu.getItem(menu.size()-1).setIcon(R.drawable.datetime_bw);
        menu.add(0, 2, Menu.NONE, "  " + getString(R.string.Menu_Ort)).setIcon(android.R.drawable.ic_menu_mylocation);     // Ort
        // Action-bar placement exists only from Honeycomb on; on older devices the items stay in
        // the overflow menu.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) menu.getItem(menu.size()-1).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    
        // The AR guide is offered only when the device has the sensors it needs.
        if (sylelor.forms.ARActivity_Class.sensorsAvailable(this)) { // show ARActivity Menu Item
            menu.add(0, Menu_Guide, Menu.NONE, "  " + getString(R.string.Menu_Guide));
            menu.getItem(menu.size()-1).setIcon(android.R.drawable.ic_menu_compass);
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) menu.getItem(menu.size()-1).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);           
        }
        // The label names the mode the item switches to: Day while night vision is on, Night
        // otherwise.
        if(nightVision)  menu.add(0, Menu_Night, Menu.NONE, "  " + getString(R.string.Menu_Day));
        else             menu.add(0, Menu_Night, Menu.NONE, "  " + getString(R.string.Menu_Night));
        menu.getItem(menu.size()-1).setIcon(android.R.drawable.ic_menu_view);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) menu.getItem(menu.size()-1).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Orbital elements are only meaningful for the planetoid, so the item appears only when
        // planet is 11.
        if (planet==11){
            menu.add(0, Menu_ShowOrbElem, Menu.NONE, "  " + getString(R.string.Menu_ShowOrbElem));
            menu.getItem(menu.size()-1).setIcon(R.drawable.orbelem); 
        }
        menu.add(0, Menu_Settings, Menu.NONE, "  " + getString(R.string.Settings));
        menu.getItem(menu.size()-1).setIcon(android.R.drawable.ic_menu_preferences);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) menu.getItem(menu.size()-1).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.add(0, Menu_Copy, Menu.NONE, "  " + getString(R.string.Menu_Copy));
        menu.getItem(menu.size()-1).setIcon(R.drawable.ic_action_copy);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) menu.getItem(menu.size()-1).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
         
        menu.add(0, Menu_ClearPlanetoidList, Menu.NONE, "  " + getString(R.string.clearElemList));
        menu.getItem(menu.size()-1).setIcon(android.R.drawable.ic_menu_delete);
        
        menu.add(0, Menu_Homepage, Menu.NONE, "  " + getString(R.string.Menu_Homepage));
        menu.getItem(menu.size()-1).setIcon(android.R.drawable.ic_menu_gallery);
      
        menu.add(0, Menu_Info, Menu.NONE, "  " + getString(R.string.Menu_Info));
        menu.getItem(menu.size()-1).setIcon(android.R.drawable.ic_menu_info_details);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) menu.getItem(menu.size()-1).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.add(0, Menu_CLOSE, Menu.NONE, "  " + getString(R.string.Close));
        menu.getItem(menu.size()-1).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override    // to visualize Menu Icons
    public boolean onMenuOpened(int featureId, Menu menu) {
        SystemUtils.makeMenuIconsVisible(menu);
        return super.onMenuOpened(featureId, menu);
    } 
  
    /**
     * Dispatches menu items; most start a child activity or dialog, whose result or display is
     * handled elsewhere.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;       
        switch (item.getItemId()) {            
        case Menu_Copy: {
            ClipboardManager mgr = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies headline, date/observer block and main results as plain text; outText2 is not
            // included.
            mgr.setText( headline.getText()  + "\n" + datText.getText() + "\n"+  outText.getText() );
            return true;    
            }
        case 1:     // Datum
            date_InputClick(null);
            return true;
        case 2:     // Ort
            
             // Location_Input_Class takes its locale, coordinate format and current position
             // through static fields and intent extras before the OSM input screen starts.
             Location_Input_Class.locale = currentLocale;
             Location_Input_Class.coord_form = Location_Input_Class.COORD_LP_FORM[dmsMode];          
             Intent intent = new Intent(this, Location_Input_OSM.class); 
             Location_Input_Class.putIntentExtras(intent, new GeoCoordinate(obsLocation, obsName), useGPSPosition);
             startActivityForResult(intent, Location_Set);             
             return true;
        case Menu_Night:
            // The mode is flipped and the activity restarted; onPause saves the new flag with a
            // fresh lastChange, so onCreate applies it.
            nightVision = !nightVision;
            finish();                     
            i = new Intent(this, getClass());
            startActivity(i);
            return true;                    
        case Menu_Guide:
            // When askCameraPermission returns true, the grant handler is called directly with a
            // granted result so the same branch opens ARActivity.
            if (PermissionCheckerX.askCameraPermission(this,false))
                this.onRequestPermissionsResult(PermissionCheckerX.CAMERA_REQUEST, new String[] {"Permission"}, new int[] {PackageManager.PERMISSION_GRANTED});
            return true;
        case Menu_Settings:
            i = new Intent(this, Settings.class); 
            startActivityForResult(i, Menu_Settings);
            return true;
            
        case Menu_Info:
            // showDialog caches the info dialog; changeLanguage removes it so the next call
            // rebuilds it in the new language.
            showDialog(INFO_DIALOG );         
            return true;
          
        case Menu_Homepage:
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.Homepage)));
            startActivity(i);             
            return true;
            
        case Menu_ClearPlanetoidList:
            // Clears the stored name of each planetoid slot 0..maxElements-1 (at least slot 0, as
            // the loop runs once before testing), then rebuilds the spinner from the emptied list.
            SharedPreferences settings =    getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            
            int i1 = 0;
            do {
               editor.putString(OrbElem.settingName(i1) + "name","");               
               i1++;
            } while (i1 < SelectPlanetoid.maxElements);
            editor.commit();
            buildSpinner();   
        
            return true;  
            
        case Menu_CLOSE:                    
            // Closing goes through the normal back handling, which finishes the activity and runs
            // onPause.
            onBackPressed();
            return true;
            
        case Menu_ShowOrbElem:             
            // Removing the cached dialog first makes onCreateDialog build it again from the
            // current orbElem.
            removeDialog(Menu_ShowOrbElem);
            showDialog(Menu_ShowOrbElem);
            
            return true;  
            
        case Menu_Test:              
            return true;   
        }  // switch
        return false;
    }    
               
    /**
     * Stores the chosen language, resolves "0" to the system language, and when it differs from
     * the active one switches the locale and refreshes the dependent strings and display.
     */
    public void changeLanguage(String nLangTemp){    // Sprachumschaltung  
        String newLanguage = nLangTemp;
        String language;
        Log.d(TAG,"changeLanguage requested: "+ newLanguage+ ", defaultLanguage: " + defaultLanguage);
        SharedPreferences settings =    getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("language", newLanguage);
        editor.commit();
        // "0" means system language; it is stored as "0" above so a later change of the device
        // language is still followed.
        if(newLanguage.equals("0")) newLanguage = defaultLanguage; 
        else newLanguage = nLangTemp;
        language = getString(R.string.language);
        // Nothing more is done when the resources and the locale already use the resolved language.
        if(newLanguage.equals(language) && newLanguage.equals(currentLocale.getLanguage())) return;       // is actual language   
      
        // After the locale switch, strings fetched below come from the new language: the spinner
        // prompt, the recalculated display and the element names.
        changeLocale(newLanguage);
        Settings.newLanguage = newLanguage;    // nur fuer Settings en/disabling in onActivityResult
        removeDialog(INFO_DIALOG);
        spinner.setPrompt(getString(R.string.planet_prompt));
    
        if (planet != -1) planetCalcAndDisp(planet);
        OrbElem.setNames(getResources().getTextArray(R.array.orbital_elements_names));
    } 
   
    /**
     * Sets currentLocale from a language code and pushes it into the resources; also sets the date
     * and time patterns.
     */
    public void changeLocale(String newLanguage) {                       
       
        // System language without a Chinese default: the device locale is used as is and the
        // resource configuration is left untouched.
        if(newLanguage.equals("0") && defaultLanguage.startsWith("zh_")==false) {                              // 0 entspricht Systemlocale                                    
             currentLocale = Locale.getDefault();                                
            setDatTimePatterns( currentLocale );
            Log.d(TAG,"changeLocale, currentLocale " + defaultLanguage );       
            return;            
        } else 
        if((newLanguage.equals("0") && defaultLanguage.equals("zh_CN")) || newLanguage.equals("zh") || newLanguage.equals("zh_CN"))
            currentLocale = Locale.SIMPLIFIED_CHINESE;                     //simplified chinese; mainland China. 
        else
         if((newLanguage.equals("0") && (defaultLanguage.equals("zh_TW") || defaultLanguage.equals("zh_HK"))) || newLanguage.equals("zh_TW") || newLanguage.equals("zh_HK") )
            currentLocale = Locale.TRADITIONAL_CHINESE;                    //traditional chinese; Taiwan, Hongkong 
        else
            currentLocale = new Locale(newLanguage);
       
        // The planet library formats its own strings with this locale.
        AstroUtils.locale = currentLocale;  // for Planet Library
         
        Configuration config = new Configuration();                             // engineering configuration/settings, defaults
        config.locale = currentLocale;                                          // neu definierte Sprache eintragen
       
        // Updating the base context's resources makes later getString calls in this activity
        // return the new language.
        getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());                                   // Werte in Resource uebertragen
        setDatTimePatterns( config.locale );
        Log.d(TAG,"changeLocale,  language: " + config.locale.getLanguage() + ", res: " + getString(R.string.language));       
    }
   
    /**
     * Chooses system date/time formats or fixed ISO-like ones, with the fixed ones as fallback
     * when the system gives none; the argument is only logged.
     */
    public void setDatTimePatterns(Locale loc) {         
        if(dateFormatSystem){
            datePattern = FormatterUtils.getDatePattern(WelvoNix.this, true);
            timePattern = FormatterUtils.getTimePattern(WelvoNix.this);            
            if (datePattern==null)  datePattern = "yyyy - MM - dd";
            if (timePattern==null)  timePattern = "HH:mm:ss";
        } else {
            datePattern = "yyyy - MM - dd";
            timePattern = "HH:mm:ss";
        }
        
        // Date_Input and the toasts format full timestamps with date and time separated by two
        // spaces.
        Date_Input.dateTimePattern =  datePattern+"  "+timePattern;   
        Log.d(TAG,"setDatTimePatterns: " + Date_Input.dateTimePattern +"   dateFormatSystem: "+ dateFormatSystem + ", locale: " + loc.getLanguage());
    }
    
    /**
     * Date_Input reads time and zone through static setters; the chosen values come back in
     * onActivityResult under Date_Set.
     */
    public void date_InputClick(View view) {           // Datums-Eingabe Dialog  
        Date_Input.setJulDat(julDat);                // fuer Activity Date_Input.class
        Date_Input.setTimeZone(timeZoneHrs);           // in Stunden
        startActivityForResult(new Intent(this, Date_Input.class), Date_Set);
        Log.d(TAG,"DatumsActivity gestartet");
    }
    
    /**
     * Settings are applied whatever the result; for other requests a non-OK result only
     * recalculates, and an OK result applies date, location, planetoid or storage choices.
     */
    @Override protected void onActivityResult( int requestCode, int resultCode, Intent data ) { 
        Log.d(TAG,"Welvonix: onActivityResult: requestCode: "+requestCode+ ", resultOK: "+ (resultCode == RESULT_OK));   
        
        if(requestCode==Menu_Settings) { 
            Log.d(TAG,"  onActivityResult Menu_Settings  newLanguage:" + Settings.newLanguage);  
            // Settings may have changed language, night mode or list size, so the language,
            // spinner list and colours are rebuilt and the saved selection is restored.
            changeLanguage(Settings.newLanguage);   // rebuild Spinner-Pulldown    
            buildSpinner();
            SharedPreferences settings =    getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            int spinnerSelection = settings.getInt("spinnerSelection", 0);
            selectSpinner(spinnerSelection);                  
            setNightVision(nightVision);
        }
        // Cancelled child screens still trigger a recalculation so the display is current after
        // returning.
        if(resultCode != RESULT_OK) {    // nur im Falle Cancel, Neuberechnung notwendig 
            if (planet != -1) planetCalcAndDisp(planet);        
            return;
        }
        
        // Text is cleared and the header redrawn before the new date is read; planetCalcAndDisp
        // then redraws everything with the chosen time and zone.
        if ( requestCode == Date_Set) {                                 // date Change
            outText.setText("");
            outText2.setText("");
            dispDateInfo(true);
            julDat = Date_Input.getJulDat();
            timeZoneHrs = Date_Input.getTimeZone();
            if (planet != -1) planetCalcAndDisp(planet);
            
        } else if ( requestCode == Location_Set ) {    // eventuell kalkulieren beim Ueberschreiben           
            if(resultCode == RESULT_OK && requestCode == Location_Set) { 
                // useLastPosition true means the user chose to return to live positioning; false
                // means coordBuff holds a manual location.
                useGPSPosition = Location_Input_Class.useLastPosition;                
                if(!useGPSPosition) {   // set new GPS or network location                 
                    // A manual location gets the manual provider label so it can be told apart
                    // from fixes in the header.
                    obsLocation = new Location(getString(R.string.ManProvider));
                    obsLocation.setLatitude(Location_Input_Class.coordBuff.getLat());
                    obsLocation.setLongitude(Location_Input_Class.coordBuff.getLon());
                    obsName = Location_Input_Class.coordBuff.getName();
                } else {  
                    // here after "return to GPS" from location input window
                    obsName = getString(R.string.GPSLoc);
                    // The name shows which provider gave the last fix until the geocoder supplies
                    // a real place name.
                    if(obsLocation.getProvider().equals("network")) obsName = getString(R.string.NetLoc); 
                    // Clearing the buffer makes the next location treated as new, so a fresh
                    // geocoder lookup is requested.
                    obsNameBufferLocation = null;  // set to new location at next location change event
                }               
                try {
                    if (planet != -1) planetCalcAndDisp(planet);
                } catch (Exception e) { e.printStackTrace();}          
            }
            
        } else if ( requestCode == SELECT_PLANETOID) {   // planetoid from asteroids.lst choosen          
           
            if (resultCode == RESULT_OK ){
                // A newly picked planetoid becomes planet 11; spinnerSelection 11 makes onResume
                // select the first planetoid entry of the rebuilt list.
                planet = 11;    // Kometen/asteroid
                buildSpinner();               
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                settings.edit().putInt("spinnerSelection",11).commit();
                
            } else {
                try {
                    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    // Picker cancelled: the spinner returns to the stored selection instead of
                    // staying on the "new asteroid" entry.
                    final int spinnerSelection = settings.getInt("spinnerSelection", 0);    
                    selectSpinner(spinnerSelection);  
                } catch (Exception e) {
                    e.printStackTrace();   
                }
            }  
        } else if (requestCode == DOCUMENTS_TREE_SAF) {
            // Only an accepted tree pick is handed to Saf to record directory access.
            if (resultCode == Activity.RESULT_OK)Saf.onActivityResultTree(this.getApplication(), data);
                    
        }       
    }
    
    /**
     * Leaves full screen and shows the action bar before opening the menu, so the menu is
     * reachable in night mode where the bar was hidden.
     */
    public void menuClick(View view) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);         
        WindowManager.LayoutParams attrs = getWindow().getAttributes();    
        attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;    
        attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;    
        getWindow().setAttributes(attrs);  
    
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) actionBar.show();
        }
        openOptionsMenu();   
    }
    
    /**
     * Day buttons stop real time and move julDat by one day; any other view returns without
     * changes.
     */
    public void chgDateClick(View view) {       // Button +1 - day or -1 day gedrueckt
        realTime = false;
        stopTimer();
        switch(view.getId()){
        case R.id.minusDay:
            // No break: minus day subtracts 2 then falls through to the +1 of plusDay, a net step
            // of -1 day.
            julDat -= 2.0;    // with the following +1: one day back
        case R.id.plusDay:
            julDat++;
            break;
        default:
            return;
        }
        vibrate();
        outText.setText("");
        outText2.setText("");
        dispDateInfo(true);
        planetCalcAndDisp(planet);
    } 
    
    /**
     * Selects spinner position 0; the spinner listener then runs the Sun calculation.
     */
    public void sun_BtnClick(View view) {       
      planet = 0;
      selectSpinner(0);        
      vibrate();
    }

    /**
     * Position 1 is the Moon entry; the headline is set at once so it shows before the listener
     * recalculates.
     */
    public void moon_BtnClick(View view) {
       headline.setText(getString(R.string.Moon));
       planet = 10;
       selectSpinner(1);
       vibrate();
    }
    
    // Fill Spinner
    public void buildSpinner() {
        // Lists the fixed planets_array entries, then the "new asteroid" entry, then one entry per
        // stored planetoid name; night mode uses red item layouts.
        ArrayAdapter<CharSequence> adapter; // = PullDown-Anzeigen
        if (nightVision) {                  
            adapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_item_red); 
            adapter.setDropDownViewResource(R.layout.spinner_row_red); 
        } else {
            adapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_item);
            adapter.setDropDownViewResource(R.layout.spinner_row);  
        }
        CharSequence[] planets = getResources().getTextArray(R.array.planets_array);
        
        for(int i3 = 0; i3 < planets.length; i3++) {            
            adapter.add(planets[i3]);
        }
        adapter.add(getString(R.string.newAsteroid));
        SharedPreferences settings =    getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Reads the stored planetoids into SelectPlanetoid.elemList, which the listener later
        // indexes by position minus 11.
        sp.getElementsList(settings);        
        for(int i2 = 0; i2 < SelectPlanetoid.elemList.size(); i2++ ) {           
            adapter.add(SelectPlanetoid.elemList.get(i2).name+"\n");
        }
        // Marks the list as new so selectSpinner moves a stored planetoid position to the first
        // planetoid entry.
        spinnerChanged = true;
        spinner.setAdapter(adapter);
    }
    
    /**
     * Maps a stored spinner index to a valid position and selects it, which triggers the selection
     * listener.
     */
    public void selectSpinner(int idx) {       
        Log.d(TAG,"selectSpinner       original:  "+ idx + ", spinnerChanged: "+ spinnerChanged);  
        // Index 10 is the "new asteroid" entry, never restored as such: the position of the
        // current planet is used instead.
        if (idx==10) {
            idx= getPlanetSpinnerPos(planet);
        } else if (idx > 10 && spinnerChanged == true ) idx = 11;  // idx 11 for Comet Edition      
              
        // An index past the end of the list, e.g. a removed planetoid, falls back to the Sun at 0.
        if (idx > (spinner.getCount() - 1)) idx = 0;
        try {
            spinner.setSelection(idx);    
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Inverse of the listener mapping: Moon 10 gives 1, Mercury 1 gives 2, Venus 2 gives 3, -1
     * gives 0, Sun 0 and indices 4..9 are kept.
     */
    public int getPlanetSpinnerPos(int planet) {
        Log.d(TAG, "getPlanetSpinnerPos original:  "+ planet);
        int position = planet;
        if((planet<=2) && (planet>=1) || (planet==-1)) position += 1;   // Raum fuer Moon
        if (planet==10) position = 1;                                              // Mond an Position 1
        Log.d(TAG, "getPlanetSpinnerPos: position: " + position);
        return position;
    }
    
    /**
     * Negative elongation is labelled west, zero and positive east.
     */
    private String elongationDirection(double elongation) {
        if(elongation < 0) return getString(R.string.ShortWest);
        else               return getString(R.string.ShortEast);    
    }
    
    /**
     * Writes the weekday, date/time with UTC offset and optionally JD and deltaT into datText,
     * replacing its text; recalc first derives deltaT and tdt from julDat.
     */
    private void dispDateInfo( boolean recalc) {   	    
        if ( recalc ) {
            deltaT =  DateTimeUtils.CalcDeltaT(julDat);
            tdt = julDat + deltaT;
            Log.d(TAG,"dispDateInfo:       recalc loc.time:" + DateTimeUtils.zeitStrg(tdt, timeZoneHrs) +String.format(currentLocale," UTC %+04.1f" , timeZoneHrs));
        }
        datText.setText(dayOfWeek(julDat, timeZoneHrs));
        // Offset is signed with one decimal, e.g. timeZoneHrs 5.5 gives "(UTC +5.5 h)".
        datText.append(String.format(currentLocale,", %s (UTC %+04.1f h)\n",
                        FormatterUtils.zeitStrg(julDat, timeZoneHrs, datePattern+"  "+timePattern, currentLocale) ,  timeZoneHrs      ));
        if (showJDdeltaT){
            // deltaT is in days; times 86400 shows it in seconds.
            datText.append( String.format(currentLocale,getString(R.string.LineJD),julDat, deltaT*86400.) );
        }
        // This restarts the timer when real-time mode is on, no timer runs and the activity is
        // resumed; a redraw after onPause (a late geocoder answer) leaves it to onResume.
        if (realTime && timer == null && resumed) startTimer();         
    }
    
    /**
     * Appends provider, place name and coordinates to datText, so dispDateInfo must have written
     * the date line first; optionally fetches a current location.
     */
    private void dispObsInfo( boolean getActualGeoLoc) {
        if (getActualGeoLoc) getCurrentLocation();
        // Arabic text gets a right-to-left mark so the appended lines keep their direction.
        if (currentLocale.equals(new Locale("ar")) ) {datText.append("\u200f");
        }
        
        if ( showProvider && obsLocation.getProvider()!=null) {
            try {
                String provider = obsLocation.getProvider(); 
                // First letter uppercased plus the next two, e.g. "gps" gives "Gps: " and
                // "network" gives "Net: "; shorter names throw and are only printed.
                datText.append(provider.subSequence(0, 1).toString().toUpperCase(currentLocale) + provider.subSequence(1,3) + ": ");
            } catch (Exception e) { e.printStackTrace(); }
        }
        // The separator is added only when there is a name, so an empty name leaves no stray
        // comma.
        datText.append( obsName + ((obsName.trim().length()>0)?(", " + PARA):"") );      
        
        try {
            datText.append(String.format(currentLocale, getString(R.string.LineOLat)+AstroUtils.DMSStrg(obsLocation.getLatitude()*AstroUtils.RADFAKT, DE_Form[WelvoNix.dmsMode])) +
                       String.format(currentLocale, getString(R.string.LineOLon)+AstroUtils.DMSStrg(obsLocation.getLongitude()*AstroUtils.RADFAKT,DE_Form[WelvoNix.dmsMode])));
            if (showTimeZoneOffset) { // display extra line  with local solar time offset
                // Mean solar offset of the site in days: longitude/360 minus zone/24, e.g. 8.5° in
                // zone +1 gives 0.0236 - 0.0417 = -0.0181 days, about -26 minutes.
                String txt = DateTimeUtils.HMSDurStrg(currentLocale, obsLocation.getLongitude()/360 - timeZoneHrs/24.0, true);  // sign = true 
                datText.append("\n" + getString(R.string.TimeZoneOffset) + "\t" + txt );  
            }
            // Landscape short-lines mode turns PARA into line breaks; otherwise the markers are
            // removed so each entry stays on one line.
            if (shortLines && !SystemUtils.isOrientationPortrait(WelvoNix.this)){    // nur im Querformat          
                datText.setText(datText.getText().toString().replace(PARA,"\n"));
            } else {             
                datText.setText(datText.getText().toString().replace(PARA,""));   // ohne Zeilenumbruch in Textzeile
            }
        } catch (Exception e) {  e.printStackTrace(); } 
     
        // For screen readers the abbreviated latitude and longitude labels are replaced by their
        // full words in the content description.
        if(getResources().getBoolean(R.bool.TalkBackReplace)){
        String tts;
        try {
            tts = datText.getText().toString().replace(getString(R.string.LineOLat).replace(PARA,"").trim(), getString(R.string.full_LineOLat));
            tts = tts.replace(getString(R.string.LineOLon).replace(PARA,"").trim(), getString(R.string.full_LineOLon));
            datText.setContentDescription(tts);
        } catch(Exception e) { e.printStackTrace(); }
        }
    }
// ******************************************************************************************************
// *                                  M A I N   C A L C U L A T I O N                                   *
// ******************************************************************************************************  
    
    private void planetCalcAndDisp(int planet) {  
        // Allows wide lines; the main text may be scrolled horizontally.
        outText.setMaxWidth(3000);
        // The static field is set first because the helpers read WelvoNix.planet rather than the
        // parameter.
        WelvoNix.planet = planet;    // ab hier fuer Kalkulationen wichtig 
        if(planet == 0)      headline.setText(getString(R.string.Sun)) ;
        if(WelvoNix.planet==10)     headline.setText(getString(R.string.Moon)) ;
        if(WelvoNix.planet==11)  {   //  show orbElem.name in headline         
            // For planet 11 a missing orbElem ends the calculation before any output is touched.
            if (orbElem == null) {
                Log.d(TAG,"planetCalcAndDisp, planet = PLANETOID, Error orbElem is null!");
                return;
            }
            if(orbElem.isComet)    headline.setText(getString(R.string.Comet));
            else { headline.setText( getString(R.string.Asteroid))  ; 
                // Numbered asteroids show their number in brackets after the type word.
                if (orbElem.asteroidNumber>0) headline.append(" ("+orbElem.asteroidNumber+")"); 
            }
            headline.append(" "+orbElem.getName());                    
         }
         
        // Order matters: dispDateInfo updates deltaT and tdt used below, and dispObsInfo may
        // replace obsLocation before its coordinates are read.
        dispDateInfo(true);
        dispObsInfo(useGPSPosition);
        Log.d(TAG,String.format(Locale.US,"planetCalcAndDisp:  PlanetData %2d, TDT: %s UTC+-0.0,   %.5f, %.5f", planet, DateTimeUtils.zeitStrg(tdt, 0.), obsLocation.getLatitude(), obsLocation.getLongitude()));
        
        double obsLat   = obsLocation.getLatitude();
        Latitude      observerLat  = new Latitude   (obsLat);
        double obsLon   = obsLocation.getLongitude();
        Longitude     observerLong = new Longitude  (obsLon);
        // ObsInfo only takes whole hours; exact fractional zones are used in the time arithmetic
        // below.
        int hoursOffset = (int) Math.round(timeZoneHrs);
        ObsInfo observer = new ObsInfo      (observerLat, observerLong, hoursOffset);
        
        PlanetoidData data = new PlanetoidData(planet, orbElem, tdt, deltaT, observer, nut_aberr_Corr);  
                        
        try {       
            // JD of local midnight starting the displayed day: with julDat ending in .3 (19:12 UT)
            // and zone +2, floor and shifts give the JD of 22:00 UT the previous evening, i.e.
            // local 00:00.
            double t0 = Math.floor(tdt-0.5+ (timeZoneHrs/24)-deltaT) +0.5 - (timeZoneHrs/24); 
            String timeFormat;
            // Rise and set are shown without seconds; if timePattern is null the replace throws
            // and "hh:mm" is used.
            try { timeFormat = timePattern.replace(":ss","");  } catch (Exception e){ timeFormat = "hh:mm";}   
            // Fills rise (a), set (b) and culmination (c) times and the rise/set azimuths in
            // azimuts.
            TimePair times = RiseSet.getTimesExtended(WelvoNix.planet+10, t0, observer, new PlanetoidData(orbElem), azimuts);
            outText.setText("");               
            outText2.setText("");
            outText.append(getString(R.string.Rise) + FormatterUtils.formatDays(times.a, timeFormat,  currentLocale));    
            outText.append(getString(R.string.Set) + FormatterUtils.formatDays(times.b, timeFormat,  currentLocale));       
            // Culmination keeps the full time pattern with seconds, unlike rise and set.
            outText.append(getString(R.string.Culmination) + FormatterUtils.formatDays(times.c, timePattern,  currentLocale));      
            if (azElGon){        
                // Altitude at upper culmination is 90° minus latitude plus declination, e.g.
                // latitude 50° and declination 20° give 60°; the gon variant scales by 200/π.
                outText.append( String.format(currentLocale, " %1.0f "+getString(R.string.UnitGon),
                    AstroUtils.latAnglePi2(Math.PI/2. - (obsLocation.getLatitude()*AstroUtils.RADFAKT) + data.getDeclination())*200/Math.PI ) );   
            } else {                   
                outText.append( String.format(currentLocale, " %1.0f"+getString(R.string.UnitDeg),
                    AstroUtils.latAnglePi2(Math.PI/2. - (obsLocation.getLatitude()*AstroUtils.RADFAKT) + data.getDeclination())*180/Math.PI )  );  
            }
            // Azimuths at or below -9 mean no rise or set that day, shown as ----.
            if (azimuts[0] > -9.) {     
                if (azElGon)  outText.append(getString(R.string.AzRise) + String.format(currentLocale, "%3.0f "+ getString(R.string.UnitGon), AstroUtils.longAngle(azimuts[0])*200/Math.PI)); 
                else if (azimFromNorth)      outText.append(getString(R.string.AzRise) + AstroUtils.DMSStrg(azimuts[0], "d0").replace("+"," ") ); 
                else outText.append(getString(R.string.AzRise) + AstroUtils.DMSStrg(azimuts[0]-Math.PI, "d0") ); // azimuth from South                
            } else  outText.append(getString(R.string.AzRise) + "----");
            // Same handling as for rise; in gon mode the label loses its first three spaces to
            // keep the columns aligned.
            if (azimuts[1] > -9.) {
                if      (azElGon) outText.append(getString(R.string.AzSet).replaceFirst("   ", "") + String.format(currentLocale, "%3.0f "+getString(R.string.UnitGon), AstroUtils.longAngle(azimuts[1])*200/Math.PI));
                else if (azimFromNorth)      outText.append(getString(R.string.AzSet) + AstroUtils.DMSStrg(azimuts[1], "d0").replace("+"," ") );
                else outText.append(           getString(R.string.AzSet) + AstroUtils.DMSStrg(azimuts[1]-Math.PI, "d0") ); // from north/south 
            } else {
                outText.append(getString(R.string.AzSet) + "----");
            }
            double ra = data.getRightAscension();
            // RA is normalized to 0..2π and padded to 13 characters so the declination that
            // follows starts in a fixed column.
            outText.append(getString(R.string.LineRA) + String.format("%-13s", AstroUtils.HMSStrg(AstroUtils.longAngle(ra), RA_Form[dmsMode])));  
            outText.append(getString(R.string.LineDE) + AstroUtils.DMSStrg(data.getDeclination(), DE_Form[WelvoNix.dmsMode]));  
            if (showSidTime){   // Sternzeit
                // For the Sun, hour angle plus π gives local apparent solar time as a fraction of
                // the day; for other bodies hour angle plus RA gives local sidereal time.
                if (planet == 0) outText.append(getString(R.string.LineLocTime)+ DateTimeUtils.HMSZeitStrg(currentLocale, AstroUtils.longAngle( data.hourAngle() + Math.PI)/(2*Math.PI) + 0.5  , 0, 0));
                else  {
                 outText.append(getString(R.string.LineSidTime)+ DateTimeUtils.HMSZeitStrg(currentLocale, 0.5 + AstroUtils.longAngle( data.hourAngle()+data.getRightAscension())/(2*Math.PI)    , 0, 0));
                }                                 
            } else {
                // Without the time line the plain hour angle is shown, normalized to 0..2π.
                outText.append(getString(R.string.LineStdw) + AstroUtils.HMSStrg(AstroUtils.longAngle( data.hourAngle()) , RA_Form[dmsMode]));                
            }   
            // Elongation is shown for planets 1..9 and planetoids, with an east/west mark from its
            // sign.
            if (planet>=1 && planet<=9 || planet==11){
                double el = EphemUtils.Elongation(data);
                outText.append(getString(R.string.LineElong) + AstroUtils.DMSStrg(el, "d1") + " ("+ elongationDirection(el)+ ")");
             }
             if (planet==0 ){
                 // Equation of time in days from the Sun's Greenwich hour angle minus the UT day
                 // fraction, shifted by +1 and then reduced until ≤ 0.5; times 1440 gives minutes,
                 // e.g. 0.01 days is 14.4 min.
                 double equationOfTime = (data.hourAngle() - observer.getLongitudeRad())/(2*Math.PI)- AstroUtils.frac(tdt-deltaT) +1;
                 while (equationOfTime>0.5) equationOfTime--;  
                outText.append(getString(R.string.LineEqoT) + DateTimeUtils.MSDurStrg(currentLocale,equationOfTime*24*60,true,false, 0 ));           
            }
            if ( showAzimutal ) {
                if ( azElGon   ){
                    // Azimuth from north is π minus getAltAzLon, normalized to 0..2π; in gon it is
                    // scaled by 200/π.
                    outText.append(getString(R.string.LineAz)  + String.format(currentLocale,"%6.2f "+ getString(R.string.UnitGon), AstroUtils.longAngle(Math.PI- data.getAltAzLon())*200/Math.PI ) );
                    outText.append(getString(R.string.LineAlt).replaceFirst("  ", "") + String.format(currentLocale,"%+06.2f "+ getString(R.string.UnitGon), data.getAltAzLat()*200/Math.PI)); 
                } else {  // show Degree
                    if (azimFromNorth){   // azimuth from North
                        // From north the same π-minus angle is used; from south the negated
                        // getAltAzLon is reduced by latAngle.
                        outText.append(getString(R.string.LineAz) + String.format("%-8s",AstroUtils.DMSStrg( AstroUtils.longAngle(Math.PI- data.getAltAzLon()), shortDE_Form[WelvoNix.dmsMode]).replace("+"," ")));
                    } else  outText.append(getString(R.string.LineAz) + String.format("%-8s",AstroUtils.DMSStrg( AstroUtils.latAngle(-data.getAltAzLon()), shortDE_Form[WelvoNix.dmsMode])));  // Azimut from South

                    outText.append(getString(R.string.LineAlt) + AstroUtils.DMSStrg(data.getAltAzLat(), shortDE_Form[WelvoNix.dmsMode]));
                }  
             }
           
            if ( showEcliptical ) {
                // Ecliptic longitude is normalized to 0..2π before formatting; latitude is shown
                // as is.
                double el = data.getEclipticLon();
                el = AstroUtils.longAngle(el);
                outText.append(getString(R.string.LineEklL) + String.format("%-12s",AstroUtils.DMSStrg(el,        DE_Form[WelvoNix.dmsMode])));            
                outText.append(getString(R.string.LineEklB) + AstroUtils.DMSStrg(data.getEclipticLat(), DE_Form[WelvoNix.dmsMode]));
            }
            // For the Moon the distance is given in km; for other bodies in AU, followed by km in
            // engineering format unless the locale is Arabic.
            if(planet == 10){             
                // AstroUtils.AE is km per AU.
                outText.append(String.format(currentLocale, getString(R.string.LineMoonDist), data.getEclipticRadius() * AstroUtils.AE  ));   // AE -> km
            } else {                  
                outText.append(String.format(currentLocale, getString(R.string.LineDist), data.getEclipticRadius()  ));   //  [A]   Astronomical Unit
                if (!currentLocale.equals(new Locale("ar")) ){      
                    try {                           
                        DecimalFormat df2 = new DecimalFormat( "##0.#####E0" );
                        outText.append(" ("+FormatterUtils.engFormat(currentLocale, 6, data.getEclipticRadius() * AstroUtils.AE ).replace("E"," e") + " " + getString(R.string.UnitKM) + ")"); 
                    } catch (Exception e) {}
                }
            }
            if(showPhysical ) {
                if (planet != 11) {
                    // Apparent diameter and magnitude for the Sun, Moon and planets; phase angle
                    // and lit percentage only for planets 1..10.
                    outText.append(String.format(currentLocale, getString(R.string.LineDiam), PhysEph.DiameterSec(planet, data.getEclipticRadius())));   // Ergebnis in Bogensek.                
                    outText.append(String.format(currentLocale, getString(R.string.LineMag), PhysEph.Magnitude(planet, tdt, data)));  
                    if(planet >=1 && planet <= 10) {
                        outText.append(String.format(currentLocale, getString(R.string.LinePhaseAng), PhysEph.PhaseAngle(data)*180/Math.PI, PhysEph.PercentIllum( PhysEph.PhaseAngle(data) )));
                    }   
                    if (planet == 0 ){   // Carrington Rotation
                        // Carrington rotation number is given only for the Sun.
                        outText.append(String.format(currentLocale, getString(R.string.LineCarr), PhysEph.GetCarringtonNr(tdt,data)));                    
                    }                  
                   
                    double[] phaseData = new double[4];
                    if(planet != 10) {
                        // calcP0_B0_ZM fills phaseData in radians, converted to degrees here;
                        // Jupiter's line uses the extra value in phaseData[3].
                        PhysEph.calcP0_B0_ZM(planet, tdt, data, phaseData);   // alle Winkel werden hier in rad geliefert
                        if(planet == 5)  outText.append(String.format(currentLocale,getString(R.string.LinePhysEphJup), phaseData[2]*180/Math.PI, phaseData[3]*180/Math.PI, phaseData[0]*180/Math.PI, phaseData[1]*180/Math.PI));    // Jupiter  
                        else                          outText.append(String.format(currentLocale,getString(R.string.LinePhysEph), phaseData[2]*180/Math.PI, phaseData[0]*180/Math.PI, phaseData[1]*180/Math.PI));    // P0, B0, Zentralmeridian   
                    } 
                } else {  // PLANETOID  
                    // Planetoids use their stored diameter; asteroids without one get an estimate
                    // from absolute magnitude, e.g. absMag 13.2 gives 10^((18.2-13.2)/5)/2 = 5.
                    if (orbElem.diameter > 0) outText.append(String.format(currentLocale, getString(R.string.LineDiamAster),PhysEph.DiameterSec(orbElem.diameter/2,data.getEclipticRadius()))); 
                    else if (!orbElem.isComet) outText.append(String.format(currentLocale,        getString(R.string.LineDiamAsterAppr),   // approx. value without albedo
                                            PhysEph.DiameterSec(Math.pow(10,(18.2-orbElem.absMag)/5)/2, data.getEclipticRadius() )));
                    if(orbElem.isComet) {
                        // Comets use a magnitude from absMag, dMag and two distances; asteroids
                        // use a formula that also needs the solar distance.
                        outText.append(String.format(currentLocale, getString(R.string.LineMag), PhysEph.CometMagnitude(orbElem.absMag, orbElem.dMag, data.getPolarRadius(), data.getEclipticRadius())));    
                    } else {
                        outText.append(String.format(currentLocale, getString(R.string.LineMag), PhysEph.AsteroidMagnitude(orbElem.absMag, orbElem.dMag, data.getPolarRadius(), data.getSolarRadius(), data.getEclipticRadius() )));    
                    }                    
                } //   Planetoid
            }            
            // Apparent motion is the separation between now and one hour later: the first value is
            // converted to arcseconds per hour, the second to degrees.
            if (planet == 11 ) {  
            // Planetoid motion, perihelion
                PlanetoidData pdPlus1hour =  new PlanetoidData(planet, orbElem, tdt+1.0/24.0, deltaT, observer, nut_aberr_Corr); 
                AnglePair sd = AstroUtils.angularSeparation(data.getRightAscension(), data.getDeclination(), pdPlus1hour.getRightAscension(), pdPlus1hour.getDeclination());                    
                outText.append(String.format(currentLocale, "\n"+getString(R.string.LineMotion),sd.lon*AstroUtils.DEGFAKT*3600, sd.lat*AstroUtils.DEGFAKT));  // arc sec per hour
                if (orbElem.isComet){
                               // The perihelion line also sets out2Pattern, so a tap on it can
                               // parse the date back; the bracket shows days from now.
                               outText2.append("\n" +getString(R.string.perihel)+ ": " + FormatterUtils.dateStrg(orbElem.perihelionTime , 0, out2Pattern=datePattern, currentLocale) + String.format (" (%+4.0f "+getString(R.string.Days)+")", orbElem.perihelionTime-tdt ));                        
                }// Comet            
            }

            if (planet == 0) {               
                // Golden hour, then twilight modes 2, 3 and 4 labelled civil, nautical and
                // astronomical, each with its start and end time.
                TimePair twTimes = RiseSet.getTimesExtended(RiseSet.GOLDEN_HOUR, t0, observer, data);     // golden hour
                outText.append(getString(R.string.GOLDEN_HOUR) + FormatterUtils.formatDays(twTimes.a, timeFormat,  currentLocale) + " \t\t" + FormatterUtils.formatDays(twTimes.b, timeFormat,  currentLocale));  
                twTimes = RiseSet.getTimes(2, t0, observer, data);                 
                outText.append(getString(R.string.CIVIL_TWI) + FormatterUtils.formatDays(twTimes.a, timeFormat,  currentLocale) + " \t\t" + FormatterUtils.formatDays(twTimes.b, timeFormat,  currentLocale));
                twTimes = RiseSet.getTimes(3, t0, observer, data);                 
                outText.append(getString(R.string.NAUTICAL_TWI) + FormatterUtils.formatDays(twTimes.a, timeFormat,  currentLocale) + " \t\t" + FormatterUtils.formatDays(twTimes.b, timeFormat,  currentLocale));
                twTimes = RiseSet.getTimes(4, t0, observer, data);                 
                outText.append(getString(R.string.ASTRONOMICAL_TWI) + FormatterUtils.formatDays(twTimes.a, timeFormat,  currentLocale) + " \t\t" + FormatterUtils.formatDays(twTimes.b, timeFormat,  currentLocale)); 
                                
                double longitude = data.getEclipticLon();
                // Ecliptic longitude is rounded down to a multiple of π/2, the point that began
                // the current season, and sunLonFinder returns its TDT.
                longitude = Math.floor(longitude / (Math.PI / 2))*(Math.PI / 2);
                double seasonStart = EphemUtils.sunLonFinder(tdt, longitude);
                CharSequence[] seasons = getResources().getTextArray(R.array.Seasons);                
                out2Pattern= ("EEE, ") + datePattern+"  "+timePattern.replace(":ss","");
                for (int k=0;k<4;k++) {
                    // Season index from longitude: π/2 gives round(2.5π/(π/2)) = 5, and 5 % 4 = 1;
                    // south of the equator the index is shifted by 2, swapping spring with autumn.
                    int season = (int) Math.round((longitude+2.*Math.PI)/(Math.PI / 2.0));        
                    if (obsLocation.getLatitude()<0) season = (season+2)%4; 
                    // Season times subtract deltaT to show UT-based civil time in the chosen zone.
                    outText2.append("\n"+seasons[season%4] +": "+dayOfWeek(seasonStart - deltaT, timeZoneHrs)  + ", "+ FormatterUtils.dateStrg(seasonStart - deltaT, timeZoneHrs, datePattern, currentLocale) + "  "+FormatterUtils.timeStrg(seasonStart - deltaT, timeZoneHrs, timePattern.replace(":ss",""), currentLocale));
                    longitude += Math.PI / 2.0;                
                    // Each following season is searched from about 91 days after the last one, at
                    // longitude π/2 further on.
                    seasonStart = EphemUtils.sunLonFinder(seasonStart+91, longitude);                    
                }                         
                
            } else if (planet == 10) {
                try {               
                    if (showPhysical)   {
                        AnglePair angles = PhysEph.MoonLibrat(tdt, data);                     
                        AnglePair colong = PhysEph.MoonColong(tdt, data);                    
         
                        // Libration in longitude and latitude, the terminator derived from
                        // colongitude with its east/west mark, and the colongitude's second value
                        // in degrees.
                        outText.append(String.format(currentLocale, getString(R.string.LinePhysEphMoon), angles.lon*180/Math.PI, angles.lat*180/Math.PI, PhysEph.Colong2Terminator(colong.lon)*180/Math.PI, elongationDirection(PhysEph.Colong2Terminator(-colong.lon)), colong.lat*180/Math.PI)); // libration1 = longitude, libration2 =latitude  
                    } // Showphysical 
                                        
                    if(realMoonAge) {                
                        double[] moonData = new double[2];
                        // NewMoons puts the previous new moon in moonData[0] and, as the remainder
                        // line implies, the next one in moonData[1].
                        EphemUtils.NewMoons(tdt, moonData);                        
                        double moonAge = tdt - moonData[0];
                        outText.append(String.format(currentLocale,getString(R.string.LineLunation), LunarCalc.lunation((long)tdt), moonAge));              
                        // After half a lunation the age is also given as a negative count of days
                        // until the next new moon.
                        if(moonAge > AstroUtils.LUNATIONTIME/2) outText.append(String.format(currentLocale, " (= %.1f %s)", tdt-moonData[1], getString(R.string.daysStrg))); 
                    } else { // !realMoonAge
                        // Mean age from LunarCalc; past half a lunation the bracket shows age
                        // minus LUNATIONTIME, a negative count of days.
                        double moonAge = LunarCalc.ageOfMoonInDays(tdt);
                        outText.append(String.format(currentLocale, getString(R.string.LineLunationMean), 
                                LunarCalc.lunation((long) tdt), moonAge));
                        if (moonAge > AstroUtils.LUNATIONTIME/2)      
                            outText.append(String.format(currentLocale, " (= %.1f %s)", moonAge-AstroUtils.LUNATIONTIME, getString(R.string.daysStrg))   ); 
                    }  
        
                    //  Namen der 4 Mondphasen
                    CharSequence[] MoonPhases = getResources().getTextArray(R.array.MoonPhases);
                    double moonPhase[] = new double [4];
                    // Four phase times follow the returned first phase index; names are taken
                    // modulo 4 so the list wraps past the last quarter.
                    int firstPhase = EphemUtils.MoonPhases(tdt, moonPhase);        // moonData as JD  
                    int phase;
                    out2Pattern= ("EEE, ") + datePattern +"  "+timePattern.replace(":ss",""); 
                    for (int k=0;k<4;k++) {
                        if (outText2.length()>0) outText2.append("\n");  // Umbruch zwischen den Phasen                    
                        phase = firstPhase + k;
                        outText2.append(MoonPhases[phase%4] + ": "+dayOfWeek(moonPhase[k]-deltaT, timeZoneHrs) + ", " + FormatterUtils.dateStrg(moonPhase[k]-deltaT, timeZoneHrs, datePattern, currentLocale)+"  "+FormatterUtils.timeStrg(moonPhase[k]-deltaT, timeZoneHrs, timePattern.replace(":ss",""), currentLocale));
                    }          
                            
                } catch (NoInitException e) {outText.append("Error calculating Planet: " + e +"\n"); ; } 
               
            } else {   // ohne MOND UND SONNE
                // Other bodies compute the aspect table on this thread, with a fresh array, and
                // show it at once.
                aspects = new double[3];
                int n = EphemUtils.AspectTable(planet, orbElem, tdt, aspects);   
                dispAspects(n);        // kalendar aller konjunktionen, Oppositionen und Maximale Elongationen
            }   
       
        } catch (NoInitException e) {
            outText.append("Error calculating Planet: " + e +"\n");
        }
        
        // Same PARA handling as for datText, now on both result blocks.
        if (shortLines && !SystemUtils.isOrientationPortrait(WelvoNix.this)){    // nur im Querformat          
            outText.setText(outText.getText().toString().replace(PARA,"\n"));
            outText2.setText(outText2.getText().toString().replace(PARA,"\n"));
		} else { 
			outText.setText(outText.getText().toString().replace(PARA,""));
			outText2.setText(outText2.getText().toString().replace(PARA,"")); 
        }  
        WelvoNix.currentLocale.equals(new Locale("ar"));
        
        try {
            // Content descriptions are built after the final text, since they are derived from it.
            makeContentDescription();
        } catch (Exception e) { e.printStackTrace(); }
                 
        // The diagram is redrawn last, after julDat, deltaT and obsLocation are final for this
        // pass.
        makevisibilityView(); 
    }   // planetCalcAndDisp
    
    /**
     * Copies outText and outText2 into content descriptions with abbreviated labels swapped for
     * full words, only when the TalkBackReplace resource is true.
     */
    void makeContentDescription(){                   // Prepare fuer Sprachausgabe resp TTS
        if(getResources().getBoolean(R.bool.TalkBackReplace)){
        String tts = "";
        try {
            tts =outText.getText().toString();
            tts = tts.replace(getString(R.string.LineOLat).replace(PARA,"").trim(), getString(R.string.full_LineOLat));
            tts = tts.replace(getString(R.string.LineOLon).replace(PARA,"").trim(), getString(R.string.full_LineOLon));             
            tts = tts.replace(getString(R.string.Rise).replace(PARA,"").trim(), getString(R.string.full_Rise));
            tts = tts.replace(getString(R.string.Set).replace(PARA,"").trim(), getString(R.string.full_Set));
            tts = tts.replace(getString(R.string.Culmination).replace(PARA,"").trim(), getString(R.string.full_Culmination));            
            tts = tts.replace(getString(R.string.LineStdw).replace(PARA,"").trim(), getString(R.string.full_LineStdw));            
            tts = tts.replace(getString(R.string.LineLocTime).replace(PARA,"").trim(), getString(R.string.full_LineLocTime));
            tts = tts.replace(getString(R.string.LineSidTime).replace(PARA,"").trim(), getString(R.string.full_LineSidTime));
            tts = tts.replace(getString(R.string.LineEqoT).replace(PARA,"").trim(), getString(R.string.full_EqoT));
            tts = tts.replace(getString(R.string.LineRA).replace(PARA,"").trim(), getString(R.string.full_RA));
            tts = tts.replace(getString(R.string.LineDE).replace(PARA,"").trim(), getString(R.string.full_DE));            
            tts = tts.replace(getString(R.string.abbr_Azimut), getString(R.string.full_Azimut));
            tts = tts.replace(getString(R.string.abbr_Dist), getString(R.string.full_Dist)); 
            tts = tts.replace(getString(R.string.abbr_Twilight), getString(R.string.full_Twilight));  
           
            outText.setContentDescription(tts);
        } catch (Exception e) { e.printStackTrace(); }
    
        try {
            tts = outText2.getText().toString();
            tts = tts.replace(getString(R.string.abbr_Quarter), getString(R.string.full_Quarter));
            outText2.setContentDescription(tts);
        } catch (Exception e) {e.printStackTrace(); }
        }
    }
        
    /**
     * Appends up to four event lines to outText2; for Mercury and Venus it interleaves maximum
     * elongations and uses the second pair of labels in the Aspects array.
     */
    void dispAspects(int n){                      // Konjunktion, Opposition, in Protokollzeile 2 
       aspectsRunning = false;
       CharSequence[] AspectsZeichen = getResources().getTextArray(R.array.Aspects);       
       double[] maxEl = new double[2];     
       int i = 0;
       int textOffset = 0;      // Versatz im Aspekt-Text-Array fuer Merkur und Venus
       // A negative count from AspectTable means no usable table, so nothing is shown.
       if (n<0) return;
       if (planet==1 || planet==2) {
           // Max elongation between the first two events; if it already passed, the first event is
           // skipped and the loop starts at i = 1.
           EphemUtils.MaxElongationFinder(planet,(aspects[0]+aspects[1])/2, maxEl);
           if (maxEl[0]<tdt)  i =1;
           else i = 0;
           textOffset = 2;           
       }
       
       out2Pattern= datePattern;
       int zeile = 0;             
       for ( ; i<3; i++){
           // For inner planets a max-elongation line comes before each event after the first,
           // giving event, elongation, event, elongation, event in time order.
           if(i!=0 && (planet==1 || planet==2))   {   // Heliocentric
               zeile++;
               outText2.append(String.format(currentLocale,"\n"+getString(R.string.MaxElongation)+": "+ FormatterUtils.dateStrg(maxEl[0]-deltaT,timeZoneHrs, out2Pattern, currentLocale)+" (%+4.1f° "+elongationDirection(maxEl[1])+" )",  (maxEl[1]*AstroUtils.DEGFAKT)));      
           }      
           // zeile counts the lines written; at most four are shown.
           if(zeile<4) {
               if (aspects[i] > 0) {                              
                    // Only events within 1000 days are listed; within 10 days the day count keeps
                    // one decimal.
                    if(Math.abs(aspects[i]-tdt)<1000) {
                        String format2 = Math.abs(aspects[i]-tdt)<10 ? " (%+4.1f "+getString(R.string.Days)+")" : " (%+4.0f "+getString(R.string.Days)+")";
                        // (i+n)%2 alternates between the two labels of the pair, with n choosing
                        // which label comes first.
                        outText2.append("\n"+AspectsZeichen[(i+n)%2 + textOffset] +": "+ FormatterUtils.dateStrg(aspects[i]-deltaT,timeZoneHrs, out2Pattern, currentLocale)+ String.format(currentLocale,format2, (aspects[i]-tdt)));         
                    }
                }   
                zeile++;
            }
           
            // After the second event the max elongation between events 1 and 2 is computed for the
            // next line.
            if(i==1 && (planet==1 || planet==2))   {   // Heliocentric    
                EphemUtils.MaxElongationFinder(planet,(aspects[1]+aspects[2])/2, maxEl);                
            }         
       }
    }   
     
   /**
    * Creates the diagram once with touch handlers, then samples Sun and body altitude across one
    * day and redraws it; hidden when showVisibilityView is off.
    */
   public void makevisibilityView() {
        
       if (!showVisibilityView) {
           if (visibilityView != null) visibilityView.setVisibility(View.GONE);
           return;
       }
       
       if ( visibilityView == null){                  
           LinearLayout ll = (LinearLayout) findViewById(R.id.ll1);
           // Width is the full display width and height a quarter of it.
           int X = getWindowManager().getDefaultDisplay().getWidth();
           
           visibilityView = new VisibilityView(this, X, (int)(0.25*getWindowManager().getDefaultDisplay().getWidth()));
             try {
                   ll.addView(visibilityView);
                   visibilityView.setOnTouchListener(new OnSwipeTouchListener(this) {
                      
                       @Override
                       public void onDoubleClick (MotionEvent e){
                           // A double tap returns to the current time only when the shown time is
                           // more than 1/8640 day (10 s) away.
                           if (Math.abs(julDat-DateTimeUtils.nowJulDat())>1.0/8640.) {   // 10 Sekunden
                               julDat = DateTimeUtils.nowJulDat();
                               timeShift = 0.0;
                               if (toast!=null) toast.cancel();
                               toast = Toast.makeText(context,getString(R.string.changeDate) + getString(R.string.jetzt)+", "+
                                   FormatterUtils.zeitStrg(julDat, timeZoneHrs, Date_Input.dateTimePattern, currentLocale),
                                   Toast.LENGTH_SHORT);
                               toast.show();
                               if (planet != -1) planetCalcAndDisp(planet);
                           }    
                       }
                       
                       @Override
                       public void onClick( MotionEvent e){
                           // Tap position as a day fraction rounded to 1/144 day (10 min), plus
                           // 1e-7 day (about 8.6 ms); e.g. a tap at 3/4 of the width gives 0.75.
                           double d = AstroUtils.roundFloat(e.getX()/visibilityView.getWidth(), 1/144.0) + 1.0e-7;  
                           // The fraction is added to the JD day start in local time; with zone 0
                           // and d = 0.75, julDat's fraction becomes .75, i.e. 06:00 UT.
                           julDat = Math.floor(julDat + (timeZoneHrs/24)) + d - (timeZoneHrs/24);
                                                      
                           // In real-time mode the new time becomes an offset from now so it keeps
                           // running; otherwise the offset is cleared.
                           if (realTime) timeShift = julDat - DateTimeUtils.nowJulDat(); 
                           else  timeShift = 0.0;
                           
                           if (toast!=null) toast.cancel();
                           toast = Toast.makeText(context,getString(R.string.changeDate) + 
                                   dayOfWeek(julDat, timeZoneHrs) + ", "  +
                                   FormatterUtils.zeitStrg(julDat, timeZoneHrs, Date_Input.dateTimePattern,  currentLocale),
                                   Toast.LENGTH_SHORT);
                           toast.show();
                           Log.d(TAG, "onTouch Dialog,     Recalc: " + dateLine.replace("\n", ""));
                           if (planet != -1) planetCalcAndDisp(planet);
                       }
                                    
                       @Override
                       public void onSwipeRight() {
                           Log.d(TAG, "Swipe right");
                           // Swipes move one whole day back (right) or forward (left) and keep the
                           // time of day.
                           julDat = julDat - 1.0;                            
                           if (realTime) timeShift = julDat - DateTimeUtils.nowJulDat(); 
                           else  timeShift = 0.0;
                           if (toast != null) toast.cancel();
                               toast = Toast.makeText(context, getString(R.string.changeDate) + 
                               dayOfWeek(julDat, timeZoneHrs) + ", "  +
                               FormatterUtils.zeitStrg(julDat, timeZoneHrs, Date_Input.dateTimePattern, currentLocale), Toast.LENGTH_SHORT);
                           toast.show();
                           if (planet != -1) planetCalcAndDisp(planet);
                       }
                   
                       @Override
                       public void onSwipeLeft() {
                           Log.d(TAG, "Swipe left");
                           julDat = julDat + 1.0;                                  
                           if (realTime) timeShift = julDat - DateTimeUtils.nowJulDat(); 
                           else  timeShift = 0.0;
                           if (toast != null) toast.cancel();
                              toast = Toast.makeText(context,getString(R.string.changeDate) +                                     
                                     dayOfWeek(julDat, timeZoneHrs)+", "  + 
                                   FormatterUtils.zeitStrg(julDat, timeZoneHrs,  Date_Input.dateTimePattern, currentLocale), Toast.LENGTH_SHORT);
                           toast.show();
                           if (planet != -1) planetCalcAndDisp(planet);
                       }
                   }); 
                   
             } catch (NullPointerException e) {
                 e.printStackTrace(); 
                  Log.d(TAG, "makevisibilityView: Error NullPointerException");
                 Toast.makeText(this,"Error attaching visibility diagram", Toast.LENGTH_SHORT).show();
                  return;
             }
       }           
           
        // Fresh arrays for each draw; the view reads them on invalidate.
        visibilityView.elevSun = new double[VisibilityView.POINTS_X];
        visibilityView.elevBody = new double[VisibilityView.POINTS_X];
        // timeMark is the position of the current time within the diagram's day, in the range
        // -0.5..0.5.
        visibilityView.timeMark = AstroUtils.frac(julDat+ (timeZoneHrs/24)-deltaT) -0.5 ;
        
        visibilityView.textSize = textSize;    
        double obsLat   = obsLocation.getLatitude();
        Latitude      observerLat  = new Latitude   (obsLat);
        double obsLon   = obsLocation.getLongitude();
        Longitude     observerLong = new Longitude  (obsLon);
        int hoursOffset = (int) Math.round(timeZoneHrs);
        ObsInfo observer = new ObsInfo      (observerLat, observerLong, hoursOffset);       
        
        // Start of the sampled day in the local zone; when timeMark is negative the window starts
        // one day later so the current time falls inside it.
        double firstDay = Math.floor(julDat -0.5+ (timeZoneHrs/24)-deltaT) - (timeZoneHrs/24) ; // julDay of day  0 vor Mitternacht im Visibility Diagramm
        if (visibilityView.timeMark<0) firstDay += 1;      // Tageswechsel nur ab 0.5 von JulDat  +0,5      
                   
        for(int i=0; i<VisibilityView.POINTS_X; i++) {   
            try {      
                // Points are 1/49 day apart, so 50 points span exactly one day.
                double t = firstDay +  i/49.0;           // 50 Werte im 24 Stunden Takt
                PlanetoidData data1 = new PlanetoidData(0, orbElem, t, deltaT, observer, false);           // Sonne    
                // Altitudes are divided by π/2, so zenith gives 1, the horizon 0 and nadir -1.
                visibilityView.elevSun[i] = data1.getAltAzLat()/(Math.PI/2.0);
              
                if (planet != 0){   // fill elevBody array with elevation of planet
                    PlanetoidData data2 = new PlanetoidData(planet, orbElem, t, deltaT, observer, false);
                    visibilityView.elevBody[i] = data2.getAltAzLat()/(Math.PI/2.0);  
                } else visibilityView.elevBody[i] = data1.getAltAzLat()/(Math.PI/2.0);
                
            }  catch (NoInitException e) {
               outText.append("Error, no init Planet");  
            }
        }         
        visibilityView.setVisibility(View.VISIBLE);
        // invalidate makes the view draw the new arrays.
        visibilityView.invalidate();     
    }
    
    protected void getCurrentLocation() {      // aktualisiere globale Variable obsLocation, leave it unchanged if location providers not available
        Location location;        
        String provider;
        try {  // RuntimeException when no location service available
            Criteria criteria = new Criteria();
            criteria.setAccuracy( Criteria.ACCURACY_FINE);
            // Asks for the best enabled provider with fine accuracy; if none is enabled, location
            // stays null.
            provider = locationManager.getBestProvider(criteria, true);            
            if (provider!=null) {
                location = locationManager.getLastKnownLocation(provider);                         
            } else  location = null;
        
        } catch(RuntimeException e) {
            // A throwing location service falls back to the default location stored in onCreate.
            location = GeoUtils.defaultLoc;
        }   
        if (location!=null){                 
            double[] obsdat = new double[3];
            GeoCoordinate.latLonH2XYZ(obsLocation.getLatitude(), obsLocation.getLongitude(), 0, obsdat);
            // A copy is stored so later changes to the provider's object do not touch obsLocation.
            obsLocation = new Location(location);
            boolean locationChanged = false;
            // Moving more than 100 m from the last geocoded place, or having none, resets the name
            // to the generic provider label.
            if (obsNameBufferLocation == null || location.distanceTo(obsNameBufferLocation) > 100) {             
                obsName = getString(R.string.GPSLoc);
                if(obsLocation.getProvider().equals("network")) obsName = getString(R.string.NetLoc);
                Log.d(TAG, String.format(Locale.US,"getCurrentLocation, Location changed: %s, %.5f, %.5f", obsName, obsLocation.getLatitude(), obsLocation.getLongitude()) );
                locationChanged = true;
            }
            
            // As && binds tighter than ||, a lookup is made whenever real time is off; in
            // real-time mode only after the rate interval and a location change.
            if (!realTime || System.currentTimeMillis() - RequestGeoCoder.t0 > RequestGeoCoder.GOOGLE_RATE_MILLIS && locationChanged) {
                 obsNameBufferLocation = location;
                 Log.d(TAG,String.format(Locale.US,"Request Geocoder:   %.5f,  %.5f  ",location.getLatitude(), location.getLongitude() )); 
                 new  RequestGeoCoder( this, location, locDisplayHandler) ;  // threaded reverse geocoding
            }
            // lastGPStime keeps the timer from reactivating updates within a minute of this fix.
            lastGPStime = location.getTime();  // for update
        } else  if(obsName.equals(getString(R.string.GPSLoc))||obsName.equals(getString(R.string.NetLoc))) {
                // Without any location, a generic label is replaced by an offline city lookup, or
                // the last-location label if it finds none.
                obsName =  GeoUtils.getCityForCoordinate(obsLocation.getLatitude(),obsLocation.getLongitude());
                if (obsName.equals(""))  obsName =  getString(R.string.LastLoc); 
        } 
    }
      
    /**
     * Short 50 ms buzz on button actions, only when haptic feedback is enabled.
     */
    void vibrate(){
        if (hapticFeedback) {
            Vibrator vib = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
            vib.vibrate(50);
        } 
    }
    
    /**
     * Short weekday name from the ShortDays array, indexed by DateTimeUtils.dayOfWeek for the
     * given JD.
     */
    public String dayOfWeek(double julDat, double zeitzone){
        CharSequence[] dow = getResources().getTextArray(R.array.ShortDays);
        return (String) dow[DateTimeUtils.dayOfWeek(julDat, timeZoneHrs)]; 
    }
    
    /**
     * Paints buttons, spinner and texts red and sets window mode for night use; the day branch
     * only hides the menu button, since leaving night mode restarts the activity.
     */
    public void setNightVision(boolean nightVision){
        WelvoNix.nightVision = nightVision;
        
        ImageButton menButton = (ImageButton) findViewById(R.id.menuBtn);
        if (nightVision) {    // red night vision colors
            menButton.setBackgroundResource(R.drawable.btn_square_overlay_red);
            ImageButton dateButton = (ImageButton) findViewById(R.id.date_btn);
            dateButton.setBackgroundResource(R.drawable.btn_square_overlay_red);
            dateButton.setImageResource(R.drawable.datetimered);    
            
            ImageButton sunButton = (ImageButton) findViewById(R.id.sun_btn);
            sunButton.setBackgroundResource(R.drawable.btn_square_overlay_red);
            sunButton.setImageResource(R.drawable.sunred);    
            
            ImageButton moonButton = (ImageButton) findViewById(R.id.moon_btn);
            moonButton.setBackgroundResource(R.drawable.btn_square_overlay_red);
            moonButton.setImageResource(R.drawable.moonred); 
            
            Button plusDay =(Button) findViewById(R.id.plusDay);
            plusDay.setBackgroundResource(R.drawable.btn_square_overlay_red);
            Button minusDay=(Button) findViewById(R.id.minusDay);
            minusDay.setBackgroundResource(R.drawable.btn_square_overlay_red);            
         
            spinner.setBackgroundResource(R.drawable.btn_dropdown_red);
        
            headline.setTextColor(Color.RED);
            datText.setTextColor(Color.RED);
            outText.setTextColor(Color.RED);
            outText2.setTextColor(Color.RED);
            
            // Full screen again only where the menu stays reachable: pre-Honeycomb or a hardware
            // menu key.
            if((Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)||(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH && ViewConfiguration.get(WelvoNix.this).hasPermanentMenuKey()) ){       
            	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,	                              
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);          
            	getWindow().clearFlags(  WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
            }
            // The on-screen menu button appears only in night mode and only if nightMenuVisible is
            // set.
            if (nightMenuVisible)    menButton.setVisibility(View.VISIBLE);
            else                     menButton.setVisibility(View.GONE);
        } else {   // standard mode
            menButton.setVisibility(View.GONE);            
        } 
    }

    /**
     * Builds the info, date-jump and orbital-elements dialogs; showDialog caches them, so callers
     * remove a dialog first when its content must change.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Log.d(TAG, "onCreateDialog");
        Dialog dialog = null;
        AlertDialog.Builder builder;
        String text = "";
        switch(id) {
        case INFO_DIALOG:  
            PackageManager manager = this.getPackageManager();
            String vcnumber = "";
            try {                
                // Edition suffixes are added from the package name; a missing package only logs.
                vcnumber = manager.getPackageInfo(this.getPackageName(), 0).versionName;
                if ( this.getPackageName().contains("donate")) vcnumber = vcnumber +" Donation";
                if ( this.getPackageName().contains("neowise")) vcnumber = vcnumber +" Neowise edition";                
            } catch (PackageManager.NameNotFoundException e) {Log.d(TAG, "Menu: Info: NameNotFoundException");}
            
            CharSequence[] authors = getResources().getTextArray( R.array.translators );
            CharSequence[] languageCodes = getResources().getTextArray( R.array.availableLanguages );                     
            String fText = "";
            // Entries from index 2 are used; empty translator names are skipped, and languageCodes
            // at the same index name their language.
            for(int i = 2; i < authors.length;i++) { // filter languages, and spaces by languageCode 
                if (! authors[i].equals("")) {
                    if (fText.length()>2) fText = fText + ", ";
                fText = fText  + authors[i] + " (" +(LanguageSelector.getLanguage(this, (String) languageCodes[i], getResources().getTextArray(R.array.languages))) + ")";     
                }
            }                                                                                               
                   
            text = getString(R.string.app_name) + "   " + getString(R.string.VersionStrg) + " "+vcnumber  +"  " + BuildConfig.COMPILE_DATE +
            "\n" + getString(R.string.Copyright) +
            "\n" + getString(R.string.Homepage) +
            "\n" + getString(R.string.InfoText)  + fText +  ".\n\n"+
            getString(R.string.EphemInfo)+ "\n" + getString(R.string.Homepage) + "\n\n" +
            String.format(getString(R.string.CometInfo), OrbElem.cometURL, OrbElem.cometFileName, "https://ssd-api.jpl.nasa.gov");          
            if ( !getString(R.string.whatsNewText).trim().equals("")) text += "\n\n"+getString(R.string.whatsNewTitle)+ "\n" + getString(R.string.whatsNewText);      
            String[] permissions = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                     Manifest.permission.ACCESS_FINE_LOCATION,
                     Manifest.permission.CAMERA
                    };            
            // Beta builds add a permission overview and the storage directory, and save the whole
            // text to a file there.
            if (SystemUtils.isBeta(this)){                
                text = text + "\n\n" + PermissionCheckerX.makePermissionsOverwiev(this, permissions, SystemUtils.isBeta(this));
                text = text + "\n\nStorageDir:\n" + SystemUtils.writeableDir + "\nVerified: " + SystemUtils.writeableIsVerified;
                SystemUtils.saveString(text, SystemUtils.writeableDir + "WelvoNix_Info-" + getString(R.string.language) + ".txt");                
            }
            
            // Linkify marks web URLs in the text; the movement method set below makes them
            // clickable.
            final SpannableString s = new SpannableString(text);        // macht URLs aktiviert
            Linkify.addLinks(s, Linkify.WEB_URLS);
            TextView hyperText = new TextView(this);    
            hyperText.setText(s);

            builder = new AlertDialog.Builder(this);
   
            builder.setView(hyperText)           // fuer TextView nötig, Linkify geht nicht mit setMessage
                   .setCancelable(true)
                   .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {}
            });            
            try {
                dialog = builder.create();
                
            } catch (Exception e) { e.printStackTrace();}
            hyperText.setMovementMethod(LinkMovementMethod.getInstance());
            return(dialog);
            
        case JUMP_TO_ID:  
            dialog=null;
            // Lines of 8 characters or fewer carry no usable date, so no dialog is built and null
            // is returned.
            if (dateLine.length()>8){ 
                // The date after the first colon is parsed with out2Pattern, the pattern of the
                // block that printed it.
                final double newJDAT = FormatterUtils.jdCalc(dateLine.substring(dateLine.indexOf(":") + 1), timeZoneHrs, out2Pattern,  currentLocale);
              builder = new AlertDialog.Builder(this);            
                // The question shows the line's label (up to its first newline) and the parsed
                // date in full format.
                builder.setMessage(getString(R.string.changeDate) + dateLine.substring(0,dateLine.indexOf("\n") + 1) + 
                        dayOfWeek(newJDAT, timeZoneHrs) + ", "  +
                        FormatterUtils.zeitStrg(newJDAT, timeZoneHrs, Date_Input.dateTimePattern, currentLocale) +
                        "  ?")
                        .setCancelable(true)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    // Confirming jumps to the date; in real-time mode the offset from now is kept
                    // so the clock keeps running.
                    julDat = newJDAT;                            
                    if (realTime) timeShift = julDat - DateTimeUtils.nowJulDat(); 
                    else  timeShift = 0.0;
                        
                    Log.d(TAG, "onTouch Dialog,     Recalc: " + dateLine.replace("\n", ""));
                    if (planet != -1) planetCalcAndDisp(planet);
                }}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {   dialog.cancel(); }
                });
                 dialog= builder.create();
            }   
            return(dialog);
            
        case Menu_ShowOrbElem:  //Menu_ShowOrbElem
            builder = new AlertDialog.Builder(this);
            // Double spaces are collapsed twice, so a run of up to four spaces becomes one; e.g.
            // four spaces give two, then one.
            builder.setTitle(getString(R.string.Dialog_OrbElem))
                   .setMessage(orbElem.toString().replace("  ", " ").replace("  ", " ")) 
                   .setCancelable(true)
                   .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {} 
            });   
            try {
                dialog= builder.create();
            } catch (Exception e) { e.printStackTrace();}
            return (dialog);
        }   
        return(dialog);    
    } // ***************  onCreateDialog *****************************************    
    
    /**
     * Returns the trimmed line holding offset; e.g. text "a\nbc\nd" with offset 3 starts after the
     * newline at 1 and returns "bc"; without an earlier newline it starts at 0.
     */
    protected static String getLine(String the_text, int offset) {
            String lines = the_text.substring(the_text.lastIndexOf('\n', offset) + 1, the_text.length());
            int pos = lines.indexOf('\n');
            if (pos < 0) {
                pos = lines.length();
            }
            return lines.substring(0, pos).trim();
    }
   
  
    /**
     * A released tap on outText2 opens the jump dialog for the tapped line; returning false leaves
     * the event to other handling.
     */
    @Override
    public boolean onTouch( View v,  MotionEvent event ) {
        if ( v == outText2 ) {
            if ( event.getAction() == MotionEvent.ACTION_UP ) { 
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Touch coordinates are moved into text layout space by removing padding and
                // adding scroll, so line and offset match what the user sees.
                x -= outText2.getTotalPaddingLeft();
                y -= outText2.getTotalPaddingTop();
                // Next
                x += outText2.getScrollX();
                y += outText2.getScrollY();

                Layout layout = outText2.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                
                // Tabs become spaces and ": " becomes ":\n", so the dialog can split label from
                // date at the newline.
                dateLine = getLine(outText2.getText().toString(), off).replace("\t"," ").replace(": ", ":\n") ;
                // The bracketed day count is cut off so only the date and time remain to be
                // parsed.
                if (dateLine.contains("(")) dateLine = dateLine.substring(0,dateLine.indexOf("(")).trim(); ;      // cut superfluous part
                
                Log.d(TAG, "pressed: " +  getLine(outText2.getText().toString(), off));
                // The dialog is removed first so onCreateDialog builds it again from the new
                // dateLine.
                removeDialog(JUMP_TO_ID);  // "prepare a new Dialog"
                showDialog(JUMP_TO_ID); 
            }  
        } else if ( v == visibilityView) {          // reagiert auf touch im VisibilityView
            // Same mapping as the diagram's onClick: tap position to a day fraction rounded to 10
            // minutes.
            double d = AstroUtils.roundFloat(event.getX()/v.getWidth(), 1/144.0) + 1.0e-7;  
            julDat = Math.floor(julDat + (timeZoneHrs/24)) + d - (timeZoneHrs/24);
                                      
            Log.d(TAG, "Visibility View Clicked 1: " + d);                
            if (realTime) timeShift = julDat - DateTimeUtils.nowJulDat(); 
            else  timeShift = 0.0;
            
            Toast.makeText(this, getString(R.string.changeDate) +  
                    FormatterUtils.zeitStrg(julDat, timeZoneHrs, Date_Input.dateTimePattern, 
                            currentLocale), Toast.LENGTH_SHORT).show();    // before recalc
            Log.d(TAG, "onTouch Dialog,     Recalc: " + dateLine.replace("\n", ""));
            if (planet != -1) planetCalcAndDisp(planet);  
        }
        return false;    
    }  
    
    /**
     * Requests updates from the best enabled fine provider; since onLocationChanged removes them
     * again, each call yields about one fix.
     */
    public void activateGPS(){   //  (re-)initialisiere GPS-service
        if(locationManager==null || !useGPSPosition) return;
        try{            
            Criteria criteria = new Criteria();
            criteria.setAccuracy( Criteria.ACCURACY_FINE);
            String newProvider = locationManager.getBestProvider(criteria, true);            
            // Limits are 60 s and 1000 m; a missing service or a null provider throws and is only
            // logged.
            locationManager.requestLocationUpdates(newProvider, MIN_LOCATION_UPDATE_TIME, MIN_LOCATION_UPDATE_DISTANCE, this);         
            Log.d(TAG, "activateGPS,        newProvider: " + newProvider);
        } catch(RuntimeException e){
             Log.d(TAG, "activateGPS, Error: No location service!");
        }
    }
    
    /**
     * Records the clock correction from the fix time, takes the fix as observer location in GPS
     * mode, and stops updates until the next activation.
     */
    @Override
    public void onLocationChanged(Location location){
        // Called when a new location is found by the location provider.
        clockCorrection = location.getTime() - System.currentTimeMillis();  //  from GPS
        // Used by the timer to wait at least a minute before asking again.
        lastGPStime = location.getTime();   //For jumping over MIN_LOCATION_UPDATE_TIME
        if (useGPSPosition) {
            // The fix object itself is stored, not a copy; manual locations stay untouched.
            obsLocation = location;
            Log.d(TAG, "onLocationChanged,  " + obsLocation.getProvider() +  ": lat="+obsLocation.getLatitude()+", lon="+obsLocation.getLongitude() +", clockCorrection: " + clockCorrection  + " ms");
        }       
       // One fix per activation saves power; the timer or onResume calls activateGPS again.
       if (locationManager!=null) locationManager.removeUpdates(this);
    }
    
    /**
     * Switches to the best enabled coarse provider when the current one is turned off; failures
     * are ignored.
     */
    @Override
    public void onProviderDisabled(String provider) {
        try {
            locationManager.removeUpdates(this);
            Criteria criteria = new Criteria();
            criteria.setAccuracy( Criteria.ACCURACY_COARSE);
            String newProvider =   locationManager.getBestProvider(criteria, true);
            locationManager.requestLocationUpdates(newProvider, MIN_LOCATION_UPDATE_TIME, MIN_LOCATION_UPDATE_DISTANCE, this);
        } catch (RuntimeException e) { } 
        Log.d(TAG, "GPS provider disabled " + provider);
    }
    
    /**
     * A newly enabled provider may be better, so updates are requested again from the best fine
     * provider.
     */
    @Override
    public void onProviderEnabled(String provider) {   //***   NETWORK LOCATION oder GPS  ***
        Criteria criteria = new Criteria();                 
        criteria.setAccuracy( Criteria.ACCURACY_FINE );   
        String newProvider = locationManager.getBestProvider(criteria, true); 
       
        try {    
            locationManager.requestLocationUpdates(newProvider, MIN_LOCATION_UPDATE_TIME, MIN_LOCATION_UPDATE_DISTANCE, this);     
        } catch (Exception e) { e.printStackTrace(); }   
        Log.d(TAG, "GPS provider enabled, new Provider " + newProvider);        
    }
    
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }
   
    /**
     * Maps spinner positions to body indices and starts the calculation, or opens the planetoid
     * picker for position 10.
     */
    public class spinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView parent, View v, int position, long id) {
            // spinnerChanged is cleared on each event, so selectSpinner no longer forces the first
            // planetoid entry.
            spinner.setSelected(false);
            spinnerChanged = false;    // user will change it now
            // A pending ignore flag swallows exactly this one event.
            if (notListenSpinner) {
                notListenSpinner = false;  
                Log.d(TAG, "Not listen to spinner" );
                return;
            }

            // Position 0 Sun stays 0, 1 becomes Moon 10, 2 and 3 become 1 and 2, 4..9 stay as they
            // are; positions above 10 become planetoid 11.
            if (position != 10) {   
                headline.setText(parent.getItemAtPosition(position).toString());
                planet = position;
                // feste Planeten Kalkulationen
                if (planet==1) planet=10;   // Mond
                if(planet>0 && planet <=3) planet--;
                
                if(position > 10){  // Planetoid
                    planet = 11;
                    // Planetoid entries start at position 11, so position minus 11 indexes
                    // elemList, e.g. position 12 reads the second stored planetoid.
                    elemIndex = SelectPlanetoid.elemList.get(position - 10 - 1).prefIndex;                         
                    // orbElem is loaded from its settings slot, and the slot's save time is
                    // updated to mark recent use.
                    orbElem = new OrbElem(false);
                    orbElem.readFromSettings(getSharedPreferences(PREFS_NAME, MODE_PRIVATE), elemIndex);
                    OrbElem.updateSaveTime(getSharedPreferences(PREFS_NAME, MODE_PRIVATE), elemIndex);
                  
                    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // Saved immediately so the planetoid choice survives even if onPause is not
                    // reached.
                    editor.putInt("spinnerSelection", (int) spinner.getSelectedItemId());
                    editor.commit();                          
            
                }
                Log.d(TAG, "**** spinnerItemSelectedListener: Planet "
                        +parent.getItemAtPosition(position).toString()+" selected, planet No: "+planet+", SpinnerPos: "+ position  + ",  ****");
                // Runs only after planet, and for planetoids orbElem, are set, since the
                // calculation reads both.
                planetCalcAndDisp(planet);
            } else {
                // Position 10 opens the picker; its answer arrives in onActivityResult as
                // SELECT_PLANETOID.
                startActivityForResult(selPlanetoidIntent, SELECT_PLANETOID);    
            }            
        }
        /**
         * With nothing selected the headline is cleared and the previous results stay on screen.
         */
        @Override
        public void onNothingSelected(AdapterView parent) {
          headline.setText("");
          Log.d(TAG, "**** spinnerItemSelectedListener:  No Planet selected");  
        }
    }
   
} // class WelvoNix
