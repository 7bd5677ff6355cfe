/*
 * Lets the user choose a geographic position and returns it to the calling activity as intent
 * extras (LAT, LON, ALT, NAME, COUNTRY, USE_GPS, GEOCODED). The user picks a source mode in
 * spinner1: the device's current fix with reverse geocoding, a favorites text file, downloadable
 * city lists browsed through cascading spinners (country, initial letter, city), a geocoder or
 * offline text search, or manual coordinate entry. setMode reshapes the screen for the chosen
 * mode. File lookups go through readFileInThread, whose background thread fills searchResult and
 * posts a code to handler, which then fills the next spinner or opens a pick list. The chosen
 * entry is parsed by getGeoLocation into the static coordBuff, which the OK button writes into the
 * result and can append to the favorites file.
 */
package sylelor.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sylelor.forms.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import sylelor.utils.AstroUtils;
import sylelor.utils.GeoCoordinate;
import sylelor.utils.PermissionChecker;
import sylelor.utils.RequestGeoCoder;
import sylelor.utils.Saf;
import sylelor.utils.SysUtils;
import sylelor.utils.SystemUtils;

/**
 * As a TextWatcher it rebuilds coordBuff from the manual-entry fields after each edit; as a
 * LocationListener it receives fixes that go to processLocation. Much of its state is static, so
 * coordBuff, useLastPosition and fileNames outlive one instance and are shared with static helpers
 * such as saveLocation.
 */
public class Location_Input_Class extends Activity implements TextWatcher,LocationListener {
    /**
     * Shared preferences file where saveState stores the mode, spinner positions and field texts;
     * onCreate reads them back when it does not start in GPS mode.
     */
    public static String PREFS_NAME = "LocationPreferences";
    public static String TAG="Location_Input";
    public static String LOCATION_FILE_NAME0 = "location.txt";
    /**
     * Path of the favorites file. onCreate chooses between the writable directory and the app
     * directory, and onActivityResult may replace it with a path picked through the storage access
     * framework.
     */
    public static String LOCATION_FILE_NAME;
    /**
     * App-directory copy of the favorites file. It is the fallback when a file pick is cancelled,
     * and it is used to tell whether a picked file is already this copy.
     */
    public static String LOCATION_FILE_NAME_PRIVATE;
    public static String WORLD_FILE_NAME0 = "world_cities.csv";
    /**
     * World city list path, chosen in onCreate by the same rule as the favorites path; setMode
     * offers a download when the file is absent.
     */
    public static String WORLDFile;
    /**
     * Per-country city list paths, read when spinner2 or spinner3 makes a selection in MODE_USA,
     * MODE_CAN, MODE_MEX or MODE_BRA.
     */
    public static String USFile;
    public static String CANFile;
    public static String MEXFile;
    public static String BRAFile;

    /**
     * When false, the altitude field and its label stay hidden and saveState stores "0" for the
     * altitude.
     */
    public static boolean showAlt = false;
    /**
     * When true, files in the writable directory are preferred over the app-directory copies; see
     * onCreate.
     */
    public static boolean useSylelorDir = false;
    /**
     * Format key passed to AstroUtils when degrees are turned into text for the fields and the
     * result view.
     */
    public static String coord_form = "dms0";
    /**
     * The format keys offered for coord_form.
     */
    public static final String[] COORD_LP_FORM = {"dms0", "dm2", "d5"};
    /**
     * searchBuffered and returnOptionBuffered keep the search string and return code of a read
     * that was put off while the storage access picker is open, so onActivityResult can restart it
     * with the same arguments.
     */
    protected static String fileNameBuffered,searchBuffered;
    protected static int returnOptionBuffered=0;
    /**
     * Set before code changes an adapter or a selection, so the onItemSelected calls this causes
     * are ignored. A touch-down on any spinner clears it, so the next selection counts as the
     * user's.
     */
    protected static boolean blockSpinnerSel=false;
    /**
     * The current result, shared by all paths. Intent input, GPS fixes, geocoder replies, list
     * picks and manual entry each replace it, and the OK button returns it.
     */
    public static GeoCoordinate coordBuff;
    /**
     * Set true when a geocoder reply has been applied, and false when a new reverse-geocoding
     * request starts.
     */
    public static boolean resultIsGeoCoded=false;


    /**
     * Locale used for the altitude text and for country display names in the world spinners.
     */
    public static Locale locale = Locale.getDefault();
    public static final String ALT = "ALT";
    public static final String COUNTRY = "COUNTRY";
    public static final String GEOCODED = "GEOCODED";
    public static final String LAT = "LAT";
    public static final String LON = "LON";
    public static final String NAME = "NAME";
    public static final String USE_GPS = "USE_GPS";
    /**
     * Prefix that readFile puts before each favorites line. getGeoLocation treats a first field
     * equal to it, or starting with "*", as a favorite.
     */
    public static final String FAV_MARK = "FAV";

    /**
     * Menu item ids. MENU_MANAGE is also the dialog id of the delete-favorites dialog.
     */
    static final int MENU_EDIT = 1;
    static final int MENU_MANAGE = 2;

    /**
     * Request codes for the storage access picker; onActivityResult uses them to tell which
     * deferred read to restart.
     */
    public static final int REQUEST_CODE_OPEN_LOC_FILE = 100;
    public static final int REQUEST_CODE_OPEN_FILE = 101;
    public static final int REQUEST_CODE_OPEN_PERSISTENT_PATH = 102;

    /**
     * Mode numbers double as indices into modeToSpinner1, whose length of 13 is MODE_WORLD3 plus
     * one.
     */
    public static final int MODE_GPS = 0,MODE_FAV = 1,MODE_USA = 2,MODE_CAN = 3,MODE_MEX = 4,MODE_BRA = 5,MODE_SEARCH=6,MODE_MAP=7,MODE_MAN=8,MODE_EXTRA1=9,MODE_WORLD=10,MODE_WORLD2=11, MODE_WORLD3=12;
    /**
     * Order of the entries in spinner1. spinner1 shows a hint row at position 0, so position p
     * stands for spinner1Items[p-1]; with this array, position 3 is MODE_WORLD.
     */
    public static int[] spinner1Items={MODE_GPS,MODE_FAV,MODE_WORLD,MODE_WORLD2,MODE_WORLD3,MODE_SEARCH,MODE_MAN};
    /**
     * Reverse map from mode to index in spinner1Items, filled by buildSpinner1; setMode adds one
     * for the hint row.
     */
    public static int[] modeToSpinner1=new int[13];
    protected int mode =MODE_GPS;
    /**
     * Lines found by the last file read, each laid out as country;name;lat;lon with optional
     * altitude and time zone fields. The background thread replaces the whole list when it
     * finishes.
     */
    protected List<String> searchResult=new ArrayList<>();
    /**
     * Spinner positions to restore after a rotation or restart, -1 for none; clearModes resets
     * them at each user selection.
     */
    protected int spinMode2=-1, spinMode3=-1, spinMode4=-1;
    /**
     * Counts reverse-geocoding requests. At every tenth request, processLocation adds 5000 ms to
     * locationRequestRate while it is below 35000 ms, so the interval tops out at 35000 ms.
     * onResume resets both values.
     */
    protected int locationRequestCounter=0;
    protected long locationRequestRate=10*1000; // minimum interval between geocoder requests, 10 seconds at the beginning
    /**
     * Shared by onResume and the provider callbacks, which switch its accuracy between fine and
     * coarse before asking for the best enabled provider.
     */
    protected Criteria criteria=new Criteria();
    /**
     * Copy of the latest fix, shown by showCurrentLocation; it stays null until a fix or a last
     * known location arrives.
     */
    protected Location location;
    /**
     * oldMode is the mode before the last setMode call and requestedMode is the mode asked for;
     * the download dialog uses them to retry or to roll spinner1 back.
     */
    protected int oldMode,requestedMode;

    /**
     * True while the caller should keep following the device position. setMode sets it for
     * MODE_GPS, and picking a geocoded or listed place clears it.
     */
    public static boolean useLastPosition = true;
    /**
     * Base address for city file downloads, taken from a system property with a built-in default;
     * myRunnable appends the bare file name to it.
     */
    protected static String fileURLDir=System.getProperty("welvonix.cityfiles.url", "https://www.cityfiles.example/");
    public static String titleExtra1="";  // used for spinner Item MODE_EXTRA1
    public static String alternativeTitle="";

    /**
     * Search string for the background read. It is static and read by myRunnable, so it must be
     * set before the thread starts.
     */
    protected static String threadSearch;
    /**
     * Layout passed to setContentView in initViews.
     */
    protected static int contentViewID=R.layout.location_input;

    /**
     * Minimum time in milliseconds and minimum distance in metres between location updates, passed
     * to every requestLocationUpdates call.
     */
    protected int MIN_GPS_LOCATION_UPDATE_TIME = 10000;
    protected int MIN_GPS_LOCATION_UPDATE_DISTANCE = 50;

    protected LocationManager locationManager;

    /**
     * Localized texts loaded in initViews and combined into the result and current-position views.
     */
    protected String LineOLatNL, LineOLon, Loc_CurrentPos, Loc_FoundHeaderActual, Loc_FoundHeader, Loc_FoundFooter, Loc_NotFound, Loc_No_Service;
    protected String Loc_actual_GPS, Loc_actual_NET, Accuracy;
    /**
     * locName holds the reverse-geocoded address of the current fix; fileSizeString is the size
     * text shown in the download dialog.
     */
    protected String locName,fileSizeString;
    protected Button locSearchBtn;
    protected Button editFavorites_Btn;
    protected Button manageFavorites_Btn;
    protected Button offlineBtn;
    protected Button okBtn;
    protected Button cancelBtn;
    protected Spinner spinner1;
    protected Spinner spinner2;
    protected Spinner spinner3;
    protected Spinner spinner4;
    protected EditText searchBox;
    protected EditText editLat;
    protected EditText editLon;
    protected EditText editAlt;
    protected CheckBox saveChkBox;
    protected TextView lastPositionView;
    protected TextView searchResultView;
    protected TextView Loc_LatText;
    protected TextView Loc_LonText;
    protected TextView Loc_AltText;
    protected TextView Loc_EnterAddress;
    protected ImageView trashCan;
    /**
     * Shared by all four spinners. Returning false lets the spinner still open its dropdown after
     * this runs.
     */
    private View.OnTouchListener Spinner_OnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // A touch-down means the user is about to choose, so selections from here on are
            // handled. In MODE_MAP, touching spinner1 moves it back to the hint row.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                blockSpinnerSel = false;
                Log.d(TAG, "Spinner onTouch down: " + v.toString().substring(v.toString().indexOf("app:")) + ", mode: " + mode);
                if (mode == MODE_MAP && v.equals(spinner1)) {
                    spinner1.setSelection(0);
                }
            } else {
                Log.d(TAG, "Spinner onTouch: " + v.toString().substring(v.toString().indexOf("app:")) + ", mode: " + mode + " event " + event.getAction());
            }
            return false;
        }
    };

    /**
     * Binds every widget and loads the localized strings; onCreate calls it before anything else
     * touches a view.
     */
    public void initViews() {
        setContentView(contentViewID);


        Loc_EnterAddress = (TextView) findViewById(R.id.Loc_EnterAddress);
        searchBox = (EditText) findViewById(R.id.Loc_EditAddress);
        editLat = (EditText) findViewById(R.id.EditLat);
        editLon = (EditText) findViewById(R.id.EditLon);
        editAlt = (EditText) findViewById(R.id.EditAlt);
        saveChkBox = (CheckBox) findViewById(R.id.Loc_Save);
        lastPositionView = (TextView) findViewById(R.id.Loc_CurrentPos);
        searchResultView = (TextView) findViewById(R.id.Loc_Found);
        Loc_LatText = (TextView) findViewById(R.id.Loc_LatText);
        Loc_LonText = (TextView) findViewById(R.id.Loc_LonText);
        Loc_AltText = (TextView) findViewById(R.id.Loc_AltText);
        locSearchBtn = (Button) findViewById(R.id.Loc_Search);
        offlineBtn = (Button) findViewById(R.id.Loc_Offline);
        editFavorites_Btn = (Button) findViewById(R.id.editFavorites_Btn);
        manageFavorites_Btn = (Button) findViewById(R.id.manageFavorites_Btn);
        okBtn = (Button) findViewById(R.id.OK_Btn);
        cancelBtn = (Button) findViewById(R.id.Cancel_Btn);
        trashCan = (ImageView) findViewById(R.id.trashCan);

        Loc_FoundHeaderActual = getString(R.string.Loc_FoundHeaderActual);
        Loc_FoundFooter = getString(R.string.Loc_FoundFooter);
        Loc_FoundHeader = getString(R.string.Loc_FoundHeader);
        Loc_NotFound = getString(R.string.Loc_NotFound);
        Loc_No_Service=getString(R.string.No_Service);
        LineOLon = getString(R.string.LineOLon);
        LineOLatNL = getString(R.string.LineOLatNL);
        Loc_CurrentPos = getString(R.string.Loc_CurrentPos);
        // Without location permission, the current-position label carries a permission-denied
        // note; showCurrentLocation shows this same label while no fix exists.
        if (!PermissionChecker.hasGpsPermission(this)) {
            Loc_CurrentPos += getString(R.string.Permission) + " " + getString(R.string.denied);
        }
        lastPositionView.setText(Loc_CurrentPos);

        Accuracy = getString(R.string.Accuracy);
        Loc_actual_NET = getString(R.string.Loc_actual_NET);
        Loc_actual_GPS = getString(R.string.Loc_actual_GPS);
        // Blocks selection handling before the listeners are attached, because setting adapters
        // later fires onItemSelected without any user action.
        blockSpinnerSel = true;

        spinner1 = (Spinner) findViewById(R.id.spinner1);
        spinner1.setOnTouchListener(Spinner_OnTouch);
        // Each spinner gets its own listener instance; the listener tells the spinners apart by
        // the AdapterView it is given.
        spinner1.setOnItemSelectedListener(new spinnerItemSelectedListener());
        spinner2 = (Spinner) findViewById(R.id.spinner2);
        spinner2.setOnTouchListener(Spinner_OnTouch);
        spinner2.setOnItemSelectedListener(new spinnerItemSelectedListener());
        spinner3 = (Spinner) findViewById(R.id.spinner3);
        spinner3.setOnTouchListener(Spinner_OnTouch);
        spinner3.setOnItemSelectedListener(new spinnerItemSelectedListener());
        spinner4 = (Spinner) findViewById(R.id.spinner4);
        spinner4.setOnTouchListener(Spinner_OnTouch);
        spinner4.setOnItemSelectedListener(new spinnerItemSelectedListener());
    }

    /**
     * Sets up files, views and the starting mode, and the order matters. The theme is set before
     * super.onCreate, and file paths before initViews. buildSpinner1 runs before setMode because
     * setMode reads modeToSpinner1. Saved spinner positions are loaded before setMode because
     * setMode rebuilds the spinners from them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The caller may pass a theme id in the "theme" extra; otherwise Material is used from
        // Lollipop on and Holo before it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            setTheme(getIntent().getIntExtra("theme", Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Material:android.R.style.Theme_Holo));
        }
        super.onCreate(savedInstanceState);
        // The storage check runs only once per process, since SystemUtils.writeChecked stays set
        // afterwards.
        if (!SystemUtils.writeChecked) {
            SystemUtils.checkSD(this, false);
        }
        // The favorites and world files live in the app directory unless useSylelorDir is set.
        // Even then, the app-directory copy is used when only that copy exists.
        LOCATION_FILE_NAME = SystemUtils.writeableDir + LOCATION_FILE_NAME0;
        LOCATION_FILE_NAME_PRIVATE = Saf.getAppDir(this) + "/" + LOCATION_FILE_NAME0;
        if (!useSylelorDir || (!SystemUtils.fileExists(LOCATION_FILE_NAME) && SystemUtils.fileExists(LOCATION_FILE_NAME_PRIVATE))) {
            LOCATION_FILE_NAME = LOCATION_FILE_NAME_PRIVATE;
        }
        WORLDFile = SystemUtils.writeableDir + WORLD_FILE_NAME0;
        if (!useSylelorDir || (!SystemUtils.fileExists(WORLDFile) && SystemUtils.fileExists(Saf.getAppDir(this) + "/" + WORLD_FILE_NAME0))) {
            WORLDFile = Saf.getAppDir(this) + "/" + WORLD_FILE_NAME0;
        }

        initViews();
        if (!alternativeTitle.equals("")) {
            setTitle(alternativeTitle);
        }
        // locationManager stays null without permission; onResume and onPause check for that.
        if (PermissionChecker.hasGpsPermission(this)) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }



        // Reads the caller's coordinate; missing extras give 0.0 and null strings. Any exception
        // is only logged, and coordBuff keeps its previous value.
        try {  // first look for Location from main activity
            coordBuff = getIntentExtras(getIntent());
            useLastPosition = getIntent().getBooleanExtra(USE_GPS, useLastPosition);
            Log.d(TAG, String.format(" Coord from Intent: %.3f deg %.3f deg useLastPos: " + useLastPosition, coordBuff.getLat(), coordBuff.getLon()));
        } catch (Exception e) {
            Log.d(TAG, "Intent Error ");
        }
        if (coordBuff != null) {
            searchResultView.setText(Loc_FoundHeaderActual + makeLocString(coordBuff.getLat(), coordBuff.getLon(), coordBuff.getName()) + Loc_FoundFooter);
            if (coordBuff.getName() != "") {
                searchBox.setText(coordBuff.getNameAndCountry());
            }
            editAlt.setText(String.format(locale, "%.0f", coordBuff.getHeight()));
        } else {
            coordBuff = new GeoCoordinate();
        }
        // initial Data
        fillLocationData(coordBuff);
        // initial Actions
        searchBox.addTextChangedListener(this);
        editLat.addTextChangedListener(this);
        editLon.addTextChangedListener(this);
        editAlt.addTextChangedListener(this);
        // After a rotation or a process restart, the reverse-geocoded name and the save checkbox
        // come back first, so showCurrentLocation can redraw the current-position text.
        if (savedInstanceState != null) {
            locName = savedInstanceState.getString("locName");
            saveChkBox.setChecked(savedInstanceState.getBoolean("saveChk"));
            showCurrentLocation();
        } else {
            locName = "";
        }

        buildSpinner1();

        // Restored positions must be in spinMode2 to spinMode4 before setMode runs, because
        // setMode hands them to buildSpinner, buildSpinnerABC and buildSpinnerList.
        if (savedInstanceState != null) {
            spinMode2 = savedInstanceState.getInt("loc_spinMode2");
            spinMode3 = savedInstanceState.getInt("loc_spinMode3");
            spinMode4 = savedInstanceState.getInt("loc_spinMode4");
            setMode(savedInstanceState.getInt("loc_mode"));
            searchBox.setText(savedInstanceState.getString("loc_searchBox"));
            editLat.setText(savedInstanceState.getString("loc_editLat"));
            editLon.setText(savedInstanceState.getString("loc_editLon"));
            editAlt.setText(savedInstanceState.getString("loc_editAlt"));
            searchResult = savedInstanceState.getStringArrayList("loc_searchResult");
            searchResultView.setText(savedInstanceState.getString("searchResultView"));

            Log.d(TAG, "Init finished, mode: " + mode + " si. saved: " + savedInstanceState.getInt("loc_mode", 0) + " ListLen: " + searchResult.size());
        } else {
            // A fresh start follows the device position when the caller asked for it; otherwise
            // the last mode and spinner positions saved by saveState are restored.
            if (useLastPosition) {
                setMode(MODE_GPS);
            } else {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                spinMode2 = settings.getInt("loc_spinMode2", spinMode2);
                spinMode3 = settings.getInt("loc_spinMode3", spinMode3);
                spinMode4 = settings.getInt("loc_spinMode4", spinMode4);
                Log.d(TAG, "Location_Input_Class onCreate, Settings, Mode: " + settings.getInt("loc_mode", -99));
                setMode(settings.getInt("loc_mode", mode));
                if (coordBuff == null) {
                    searchBox.setText(settings.getString("loc_searchBox", ""));
                    editLat.setText(settings.getString("loc_editLat", AstroUtils.DMSStrgDeg(coordBuff.getLat(), coord_form)));
                    editLon.setText(settings.getString("loc_editLon", AstroUtils.DMSStrgDeg(coordBuff.getLon(), coord_form)));
                    if (showAlt) {
                        editAlt.setText(settings.getString("loc_editAlt", "0"));
                    } else {
                        editAlt.setText("0");
                    }
                }
                Log.d(TAG, "Init finished, mode: " + mode + " pr. saved: " + settings.getInt("loc_mode", -1) + " 4 sel:" + spinMode4);
            }

        }
        // Without a favorites file the offline button starts hidden; a later switch into a search
        // mode shows it again through showSearchBtns.
        if (!new File(LOCATION_FILE_NAME).exists()) {
            offlineBtn.setVisibility(View.GONE);
        }

        // Keeps the soft keyboard closed on entry even though the screen contains text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        SystemUtils.configureActionBar(this);
    }

    /**
     * Formats a degree value in coord_form, then removes the plus sign and the degree, minute and
     * second marks and joins a detached minus to its number. What remains is space-separated
     * numbers that getDegInput can read back.
     */
    protected String stripDMS(double val) {
        return AstroUtils.DMSStrgDeg(val, coord_form).replace("+", "").trim().replace("- ", "-").replace("\u00b0", "").replace("'", "").replace("\"", "");
    }

    /**
     * Registers for updates from the best enabled provider with fine accuracy, then shows the last
     * known position at once instead of waiting for the first update. Errors such as having no
     * enabled provider are ignored. The throttle counters are reset so each visit starts with the
     * shortest request interval.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (PermissionChecker.hasGpsPermission(this) && locationManager != null) {
            try {
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), MIN_GPS_LOCATION_UPDATE_TIME, MIN_GPS_LOCATION_UPDATE_DISTANCE, this);
            } catch (Exception e) {
            }
        }
        locationRequestCounter = 0;
        locationRequestRate = 10 * 1000;
        if (PermissionChecker.hasGpsPermission(this)) {
            getCurrentLocation();
        }
    }

    /**
     * Stops updates while the screen is not visible and writes the current selections to
     * preferences, so they survive even when no instance state is saved.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        saveState();

    }

    @Override
    protected void onDestroy() {
        alternativeTitle = "";
        super.onDestroy();
    }

    /**
     * Saves the mode, the live spinner positions and the field texts for onCreate to restore;
     * searchResult and its text are saved only when the list exists.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("loc_mode", mode);
        savedInstanceState.putInt("loc_spinMode2", spinner2.getSelectedItemPosition());
        savedInstanceState.putInt("loc_spinMode3", spinner3.getSelectedItemPosition());
        savedInstanceState.putInt("loc_spinMode4", spinner4.getSelectedItemPosition());
        savedInstanceState.putString("loc_searchBox", searchBox.getText().toString());
        savedInstanceState.putString("loc_editLat", editLat.getText().toString());
        savedInstanceState.putString("loc_editLon", editLon.getText().toString());
        savedInstanceState.putString("loc_editAlt", editAlt.getText().toString());
        if (searchResult != null) {
            savedInstanceState.putStringArrayList("loc_searchResult", (ArrayList<String>) searchResult);
            savedInstanceState.putString("searchResultView", searchResultView.getText().toString());
        }
    }

    /**
     * Persists the screen for the next launch. A hidden spinner, and spinner4 also when it is
     * disabled, is stored as -1, so the next start does not try to select a row in a list that was
     * not shown. commit writes synchronously.
     */
    protected void saveState() {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("loc_mode", mode);
        if (spinner2.getVisibility() == Spinner.VISIBLE) {
            editor.putInt("loc_spinMode2", spinner2.getSelectedItemPosition());
        } else {
            editor.putInt("loc_spinMode2", -1);
        }
        if (spinner3.getVisibility() == Spinner.VISIBLE) {
            editor.putInt("loc_spinMode3", spinner3.getSelectedItemPosition());
        } else {
            editor.putInt("loc_spinMode3", -1);
        }
        if (spinner4.getVisibility() == Spinner.VISIBLE && spinner4.isEnabled()) {
            editor.putInt("loc_spinMode4", spinner4.getSelectedItemPosition());
        } else {
            editor.putInt("loc_spinMode4", -1);
        }
        editor.putString("loc_searchBox", searchBox.getText().toString());
        editor.putString("loc_editLat", editLat.getText().toString());
        editor.putString("loc_editLon", editLon.getText().toString());
        if (showAlt) {
            editor.putString("loc_editAlt", editAlt.getText().toString());
        } else {
            editor.putString("loc_editAlt", "0");
        }
        editor.commit();
        // Reads the values back from preferences only to log what was stored.
        Log.d(TAG, String.format("saveState: %d, %d, %d, %d , Name: %s",
                mode, getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("loc_spinMode2", -9),
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("loc_spinMode3", -9),
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("loc_spinMode4", -9), PREFS_NAME));
    }

    /**
     * Uses the current result coordBuff and the GPS flag.
     */
    protected void putIntentExtras(Intent intent) {
        putIntentExtras(intent, coordBuff, useLastPosition);
    }

    /**
     * Writes the six extras that getIntentExtras reads back; the "USE_GPS" literal is the same key
     * as the USE_GPS constant.
     */
    public static void putIntentExtras(Intent intent, double lat, double lon, double alt, String name, String country, boolean useGps) {
        intent.putExtra(LAT, lat);
        intent.putExtra(LON, lon);
        intent.putExtra(ALT, alt);
        intent.putExtra(NAME, name);
        intent.putExtra(COUNTRY, country);
        intent.putExtra("USE_GPS", useGps);
    }

    public static void putIntentExtras(Intent intent, Location location, String name, String country, boolean useGps) {
        putIntentExtras(intent, location.getLatitude(), location.getLongitude(), location.getAltitude(), name, country, useGps);
    }

    /**
     * Adds the GEOCODED flag. The other overloads leave it unset, so a reader gets false for them.
     */
    public static void putIntentExtras(Intent intent, GeoCoordinate geoLocation, boolean useGps) {
        putIntentExtras(intent, geoLocation.location.getLatitude(), geoLocation.location.getLongitude(), geoLocation.location.getAltitude(), geoLocation.name, geoLocation.countryName, useGps);
        intent.putExtra(GEOCODED, geoLocation.isGeocoded);
    }

    /**
     * Missing extras read as 0.0 for the numbers, null for the strings and false for GEOCODED, so
     * a caller that passes nothing gets a coordinate at 0, 0.
     */
    public static GeoCoordinate getIntentExtras(Intent intent) {
        GeoCoordinate geoCoordinate = new GeoCoordinate(intent.getDoubleExtra(LAT, 0.0), intent.getDoubleExtra(LON, 0.0), intent.getDoubleExtra(ALT, 0.0), intent.getStringExtra(NAME), intent.getStringExtra(COUNTRY));
        geoCoordinate.isGeocoded = intent.getBooleanExtra(GEOCODED, false);
        return geoCoordinate;
    }


    /**
     * Fills spinner1 with one label per entry of spinner1Items and records each mode's index in
     * modeToSpinner1. The list is wrapped in NothingSelectedSpinnerAdapter, whose hint row at
     * position 0 is why setMode adds one and the listener subtracts one. With the current
     * spinner1Items, MODE_FAV gets index 1 and appears at spinner1 position 2.
     */
    public void buildSpinner1() {
        // Outside GPS mode, installing the adapter must not count as a selection, since setMode is
        // run separately for the restored mode.
        if (mode != MODE_GPS) {
            blockSpinnerSel = true;
        }
        spinner1.setPrompt(getString(R.string.selectMode));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        // The first pass only decides whether the world list is split. If MODE_WORLD2 or
        // MODE_WORLD3 is offered, the MODE_WORLD label shows its letter range too.
        boolean twoRows=false;
        for (int i=0;i<spinner1Items.length;i++) {
            if (spinner1Items[i]==MODE_WORLD2 || spinner1Items[i]==MODE_WORLD3){
                twoRows=true;
            }
        }
        for (int i = 0; i < spinner1Items.length; i++) {
            int m=spinner1Items[i];
            modeToSpinner1[m] = i;
            switch (m) {
                case MODE_GPS:
                    if (PermissionChecker.hasGpsPermission(this)) {
                        adapter.add(getString(R.string.SPINNER_GPS));
                    } else {
                        // Without location permission the GPS entry is still offered, but shown in
                        // brackets.
                        adapter.add("(" + getString(R.string.SPINNER_GPS) + ")");// if prohibited by user brackets ()
                    }
                    break;
                case MODE_FAV:
                    adapter.add(getString(R.string.SPINNER_FAV));
                    break;
                case MODE_USA:
                    adapter.add(getString(R.string.SPINNER_USA));
                    break;
                case MODE_CAN:
                    adapter.add(getString(R.string.SPINNER_CAN));
                    break;
                case MODE_MEX:
                    adapter.add(getString(R.string.SPINNER_MEX));
                    break;
                case MODE_BRA:
                    adapter.add(getString(R.string.SPINNER_BRA));
                    break;
                case MODE_MAP:
                    adapter.add(getString(R.string.SPINNER_MAP));
                    break;
                case MODE_SEARCH:
                    adapter.add(getString(R.string.SPINNER_SEARCH));
                    break;
                case MODE_MAN:
                    adapter.add(getString(R.string.SPINNER_MAN));
                    break;
                case MODE_EXTRA1:
                    adapter.add(titleExtra1);
                    break;
                case MODE_WORLD:  // world list may be split into several country groups
                    if (!twoRows) {
                        adapter.add(getString(R.string.SPINNER_WORLD));
                    } else {
                        // Range labels come from the countryGroups array: the first group runs
                        // from A to entry 0, the second from entry 1 to entry 2, and the third
                        // from entry 3 to Z.
                        adapter.add(getString(R.string.SPINNER_WORLD) + " A - " + getResources().getTextArray(R.array.countryGroups)[0]);
                    }
                    break;
                case MODE_WORLD2:
                    adapter.add(getString(R.string.SPINNER_WORLD) + " " + getResources().getTextArray(R.array.countryGroups)[1] + " - " + getResources().getTextArray(R.array.countryGroups)[2]);
                    break;
                case MODE_WORLD3:
                    adapter.add(getString(R.string.SPINNER_WORLD) + " " + getResources().getTextArray(R.array.countryGroups)[3] + " - Z");
                    break;
            }
        }
        NothingSelectedSpinnerAdapter hintAdapter = new NothingSelectedSpinnerAdapter(adapter, R.layout.nothing_selected, this);
        spinner1.setAdapter(hintAdapter);
    }

    /**
     * The selection parameter is the saved position (-1 for none), not a mode. The list is
     * chosen by this.mode.
     */
    public void buildSpinner(Spinner spin, int selection) {
        spin.setVisibility(Spinner.VISIBLE);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        spin.setAdapter(adapter);
        CharSequence[] list = null;

        switch (this.mode) {
            case MODE_WORLD:
            case MODE_WORLD2:
            case MODE_WORLD3:
                spin.setPromptId(R.string.selectCountry);
                switch (this.mode) {
                    case MODE_WORLD:
                        list = getResources().getTextArray(R.array.countriesList1);
                        break;
                    case MODE_WORLD2:
                        list = getResources().getTextArray(R.array.countriesList2);
                        break;
                    case MODE_WORLD3:
                        list = getResources().getTextArray(R.array.countriesList3);
                        break;
                }
                // Two-letter entries are country codes and become "(code) name", where the name is
                // the country part of a locale's display name; getState later pulls the code back
                // out of the brackets. In English, "FR" gives the display name "English (France)",
                // getState yields "France", and the entry becomes "(FR) France". When the name
                // only repeats the code, it is left empty.
                String lang=locale.getLanguage();
                for (int i=0;i<list.length;i++){
                    if (list[i].length()==2){
                        String name=getState(new Locale(lang,(String) list[i]).getDisplayName(locale));
                        if (name.equals(list[i])){
                            name="";
                        }
                        list[i]="("+list[i]+") "+name;
                    }
                }
                break;
        }
        for (int i = 0; i < list.length; i++) {
            adapter.add(list[i]);
        }
        // Blocks the selection event that setAdapter causes; the touch listener clears the block
        // again.
        blockSpinnerSel = true;
        spin.setAdapter(new NothingSelectedSpinnerAdapter(adapter, R.layout.nothing_selected, this));
        // The index counts the hint row, so a position saved from getSelectedItemPosition can be
        // applied directly.
        if (selection >= 0) {
            try {
                spin.setSelection(selection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a letter spinner with the 26 letters A to Z (character codes 65 to 90). No hint
     * adapter is used here, so position 0 is "A" and a stored index selects its letter directly.
     */
    public void buildSpinnerABC(Spinner spin, int selection) {
        blockSpinnerSel = true;
        spin.setVisibility(Spinner.VISIBLE);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        CharSequence[] list = new CharSequence[26];
        for (int i = 65; i <= 90; i++) {
            list[i - 65] = new String(((char) i) + "");
        }
        for (int i = 0; i < list.length; i++) {
            adapter.add(list[i]);
        }
        spin.setAdapter(adapter);
        if (selection >= 0) {
            try {
                spin.setSelection(selection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the second field of each searchResult line, the place name, in a hint-wrapped list;
     * for "FAV;Home;48.1;11.5;0;null" the row reads "Home". Lines without a semicolon are left
     * out. An empty list disables the spinner so the user cannot open it.
     */
    public void buildSpinnerList(Spinner spin, int selection) {
        spin.setVisibility(Spinner.VISIBLE);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        for (int i = 0; i < searchResult.size(); i++) {
            try {
                String s = searchResult.get(i);
                if (!s.equals("") && s.contains(";")) {
                    s = s.substring(s.indexOf(";") + 1);
                    adapter.add(s.substring(0, s.indexOf(";")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        spin.setAdapter(new NothingSelectedSpinnerAdapter(adapter, R.layout.nothing_selected, this));
        if (adapter.isEmpty()){
            spin.setEnabled(false);
        } else {
            try {
                spin.setEnabled(true);
                if (selection >= 0) {
                    spin.setSelection(selection);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves the spinner visible but empty, so it shows nothing until a new list arrives.
     */
    public void clearSpinner(Spinner spin) {
        spin.setVisibility(Spinner.VISIBLE);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        spin.setAdapter(adapter);
    }

    /**
     * Called at each user selection, so positions restored from an earlier session are not applied
     * to a new choice.
     */
    protected void clearModes() {
        spinMode2 = -1;
        spinMode3 = -1;
        spinMode4 = -1;
    }

    /**
     * Prepares the cascade for a city list. spinner3 is hidden, spinner4 stays empty and disabled
     * until cities arrive, and a silent download starts when the file in fileNames[0] is absent.
     * MEX and BRA pick an initial letter in spinner2; the other lists pick a country in spinner2,
     * optionally a letter in spinner3, then a city in spinner4. During a restore, the city read
     * restarts with the prefix the spinners would produce, e.g. "FR;P" for "(FR) France" and
     * letter P, or "FR;" with no letter.
     */
    protected void initSpinner2_4() {
        hideSearchBtns();
        spinner3.setVisibility(Spinner.GONE);
        clearSpinner(spinner4);
        spinner4.setVisibility(Spinner.VISIBLE);
        spinner4.setEnabled(false);
        spinner4.setPromptId(R.string.selectCity);
        if (!SystemUtils.fileExists(fileNames[0])) {
            startDownload(fileNames[0]);
            Log.d(TAG, "initSpinner2_4 start Downloading " + fileNames[0]);
        }
        if (mode == MODE_MEX || mode == MODE_BRA) {
            spinner3.setVisibility(Spinner.GONE);
            buildSpinnerABC(spinner2, spinMode2);
            // spinner4 is refilled only when a city row beyond the hint row had been chosen.
            if (spinMode4 > 0) {
                if (spinMode2 >= 0) {
                    readFileInThread(spinner2.getItemAtPosition(spinMode2).toString(), DISP_SPINNER4);
                }
            }
        } else { //MODE_USA ..
            buildSpinner(spinner2, spinMode2);
            if (spinMode3 > 0) {
                buildSpinnerABC(spinner3, spinMode3);
                if (spinMode4 > 0) {
                    readFileInThread(getState((String) spinner2.getSelectedItem()) + ";" +
                            spinner3.getItemAtPosition(spinMode3).toString(), DISP_SPINNER4);
                }
            } else {
                if (spinMode4 > 0) {
                    spinner3.setVisibility(Spinner.GONE);
                    readFileInThread(getState((String) spinner2.getSelectedItem()) + ";", DISP_SPINNER4);
                }
            }
        }
    }

    /**
     * Receives RequestGeoCoder replies on the UI thread and first stops the hourglass started by
     * the search button.
     */
    Handler locDisplayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "locDisplayHandler Response: " + msg.what);
            SystemUtils.stopHourglass();
            switch (msg.what) {
                // Reverse geocoding of the current fix. The address becomes locName, and the
                // locality and country fill coordBuff only when it has no name yet, so a name
                // already chosen is kept.
                case RequestGeoCoder.MSG_ADDRESS: // address of the current position
                    Address locAddress = (Address) msg.obj;
                    if (locAddress != null) {
                        locName = RequestGeoCoder.getAddress(locAddress, ", ");
                        resultIsGeoCoded = true;
                        if (coordBuff != null && coordBuff.name == "") {
                            coordBuff.countryName = locAddress.getCountryName();
                            coordBuff.name = locAddress.getLocality();}
                        showCurrentLocation();
                    }
                    break;
                // Forward geocoding of the typed text. The reply becomes the result, with the
                // country shown after the name unless it is empty or equal to the name. Picking a
                // searched place stops following the device position.
                case RequestGeoCoder.MSG_COORDINATE: // coordinate of the searched address
                    coordBuff= (GeoCoordinate) msg.obj;
                    String name=coordBuff.getName();
                    if (coordBuff.countryName!=null &&  !coordBuff.countryName.equals("") && !coordBuff.countryName.equals(coordBuff.getName())) {name += ", " + coordBuff.countryName;}
                    searchResultView.setText(Loc_FoundHeader + makeLocString(coordBuff.getLat(), coordBuff.getLon(), name) + Loc_FoundFooter);
                    useLastPosition = false;
                    resultIsGeoCoded = true;
                    coordBuff.isGeocoded = true;
                    break;
                case RequestGeoCoder.MSG_ERROR: // geocoding service not available
                    try {
                        searchResultView.setText(Loc_No_Service + Loc_FoundFooter);
                        break;
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        Log.d("Location_Input_Class", "btnClick error: " + e.toString());
                    }
                case RequestGeoCoder.MSG_NO_ADDRESS: // nothing found
                    searchResultView.setText(Loc_NotFound + Loc_FoundFooter);

            }
        }
    };

    /**
     * Switches the screen to a mode. It records oldMode and requestedMode, moves spinner1 to the
     * matching row, and shows the favorites buttons only in MODE_FAV when the file exists. It then
     * sets visibility per mode and starts any list read the mode needs. spinner1 is set only when
     * its row differs, which avoids a repeated selection event for the row already shown.
     */
    public void setMode(int mode) {
        oldMode = this.mode;
        requestedMode = mode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            spinner4.callOnClick();
        }
        this.mode = mode;
        useLastPosition = mode == MODE_GPS;
        Log.d(TAG, "Location_Input_Class.setMode " + mode);
        int i = spinner1.getSelectedItemPosition();
        // One more than the index because of the hint row; with the current spinner1Items,
        // MODE_WORLD has index 2 and sits at row 3.
        int j = modeToSpinner1[mode]+1;
        if (i != j) {
            spinner1.setSelection(j);
        }
        if (mode == MODE_FAV && SystemUtils.fileExists(LOCATION_FILE_NAME)) {
            editFavorites_Btn.setVisibility(View.VISIBLE);
            manageFavorites_Btn.setVisibility(View.VISIBLE);
        } else {
            editFavorites_Btn.setVisibility(View.GONE);
            manageFavorites_Btn.setVisibility(View.GONE);
        }

        switch (mode) {
            case MODE_GPS:
                useLastPosition = true;
                hideSearchBtns();
                searchBox.setText(coordBuff.getName());
                spinner2.setVisibility(Spinner.GONE);
                spinner3.setVisibility(Spinner.GONE);
                spinner4.setVisibility(Spinner.GONE);
                break;
            case MODE_FAV:
                // Favorites come from a single file.
                fileNames = new String[1];
                fileNames[0] = LOCATION_FILE_NAME;
                hideSearchBtns();
                spinner2.setVisibility(Spinner.GONE);
                spinner3.setVisibility(Spinner.GONE);
                spinner4.setVisibility(Spinner.VISIBLE);
                spinner4.setPromptId(R.string.SPINNER_FAV);
                // buildSpinnerList below uses whatever searchResult holds now. The read started
                // here replaces it when it finishes, and DISP_SPINNER4 then rebuilds spinner4.
                if (spinMode4 < 0 || searchResult != null) {
                    readFileInThread(LOCATION_FILE_NAME, "", DISP_SPINNER4);
                }
                buildSpinnerList(spinner4, spinMode4);
                break;
            case MODE_WORLD:
            case MODE_WORLD2:
            case MODE_WORLD3:
                // A world mode whose file is missing is not entered yet: the mode goes back to
                // oldMode and a dialog asks before downloading. The dialog's OK button calls
                // setMode again with requestedMode. At that point oldMode equals mode, so this
                // branch is skipped and initSpinner2_4 starts the download.
                if (!SystemUtils.fileExists(WORLDFile) && oldMode != mode) {
                    this.mode = oldMode;
                    fileSizeString = getString(R.string.size_world_cities);
                    removeDialog(DOWNLOAD_FILE);
                    showDialog(DOWNLOAD_FILE);
                    return;
                }
                fileNames = new String[1];
                fileNames[0] = WORLDFile;
                spinner2.setPromptId(R.string.selectCountry);
                initSpinner2_4();
                break;
            case MODE_MAP:
                break;
            case MODE_MAN:
                Log.d(TAG, String.format("CoordBuff: %s, %7.3f %7.3f", coordBuff.getName(), coordBuff.getLat(), coordBuff.getLon()));
                hideSearchBtns();
                searchBox.setText(coordBuff.getName());
                spinner2.setVisibility(Spinner.GONE);
                spinner3.setVisibility(Spinner.GONE);
                spinner4.setVisibility(Spinner.GONE);
                break;
            // Search modes show the text box and the search and offline buttons instead of the
            // spinners; spinMode4 is dropped because there is no city spinner to restore.
            case MODE_SEARCH:
            case MODE_EXTRA1:
                showSearchBtns();
                spinMode4 = -1;
                break;
        }
    }

    /**
     * Returns the text between the first "(" and the first ")", or the trimmed string when there
     * is no "(". For example, "(CA) Canada" gives "CA" and "Texas " gives "Texas". When ")" is
     * missing or comes before "(", substring throws and the result is "".
     */
    protected String getState(String s) {
        try {
            if (s.contains("(")) {
                return s.substring(s.indexOf("(") + 1, s.indexOf(")"));
            } else return s.trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Puts the coordinate into the manual-entry fields in the stripped form that getDegInput
     * parses. Each setText fires afterTextChanged, which in MODE_MAN rebuilds coordBuff from the
     * fields.
     */
    protected void fillLocationData(GeoCoordinate coordinate) {
        editLat.setText(stripDMS(coordinate.getLat()));
        editLon.setText(stripDMS(coordinate.getLon()));
        editAlt.setText(String.format(locale, "%.0f", coordBuff.getHeight()));
        searchBox.setText(coordinate.getName());
    }

    /**
     * Shows the name box and the coordinate fields only in MODE_MAN, and the current-position text
     * only in MODE_GPS. Altitude follows the coordinate fields only when showAlt is set.
     */
    protected void hideShowGPSMan() {
        searchBox.setVisibility(mode == MODE_MAN ? EditText.VISIBLE : EditText.GONE);
        trashCan.setVisibility(searchBox.getVisibility());
        Loc_EnterAddress.setVisibility(searchBox.getVisibility());
        lastPositionView.setVisibility(mode == MODE_GPS ? TextView.VISIBLE : TextView.GONE);

        editLat.setVisibility(mode == MODE_MAN ? EditText.VISIBLE : EditText.GONE);
        // Entering manual mode fills the fields from the current result, so the user edits it
        // instead of starting from blank.
        if (coordBuff != null && mode == MODE_MAN) {
            fillLocationData(coordBuff);
        }
        editLon.setVisibility(editLat.getVisibility());

        Loc_LatText.setVisibility(editLat.getVisibility());
        Loc_LonText.setVisibility(editLat.getVisibility());

        if (showAlt) {
            editAlt.setVisibility(editLat.getVisibility());
            Loc_AltText.setVisibility(editLat.getVisibility());
        } else {
            editAlt.setVisibility(EditText.GONE);
            Loc_AltText.setVisibility(EditText.GONE);
        }
    }

    /**
     * Hides the search controls for the non-search modes and lets hideShowGPSMan decide the rest;
     * the label and trash icon follow the search box.
     */
    protected void hideSearchBtns() {
        searchResultView.setVisibility(TextView.GONE);
        locSearchBtn.setVisibility(Button.GONE);
        offlineBtn.setVisibility(Button.GONE);
        hideShowGPSMan();
        Loc_EnterAddress.setVisibility(searchBox.getVisibility());
        trashCan.setVisibility(searchBox.getVisibility());
    }

    /**
     * Shows the search controls and clears the old result text. The search box is forced visible
     * after hideShowGPSMan, which hides it outside MODE_MAN.
     */
    protected void showSearchBtns() {
        spinner2.setVisibility(Spinner.GONE);
        spinner3.setVisibility(Spinner.GONE);
        spinner4.setVisibility(Spinner.GONE);
        searchResultView.setVisibility(TextView.VISIBLE);
        searchResultView.setText("");
        locSearchBtn.setVisibility(Button.VISIBLE);
        offlineBtn.setVisibility(Button.VISIBLE);
        hideShowGPSMan();
        searchBox.setVisibility(EditText.VISIBLE);
        trashCan.setVisibility(searchBox.getVisibility());
        Loc_EnterAddress.setVisibility(searchBox.getVisibility());
    }

    /**
     * The edit and manage entries exist only while a favorites file exists. The menu is cleared
     * first because this runs each time the menu opens and would otherwise add duplicates.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (new File(LOCATION_FILE_NAME).exists()) {
            menu.clear();
            menu.add(0, MENU_EDIT, 0, R.string.Menu_EditLocs);
            menu.getItem(menu.size() - 1).setIcon(android.R.drawable.ic_menu_edit);
            menu.add(0, MENU_MANAGE, 0, R.string.manageFavorites);
            menu.getItem(menu.size() - 1).setIcon(android.R.drawable.ic_delete);

        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * MENU_EDIT opens the favorites file in Text_Edit, or shows a not-found message with the
     * file's path.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case MENU_EDIT:
                if (SystemUtils.fileExists(LOCATION_FILE_NAME)) {
                    Intent i = new Intent(this, Text_Edit.class);
                    i.putExtra("fileName", LOCATION_FILE_NAME);
                    startActivity(i);
                } else {
                    Toast.makeText(this, getString(R.string.FileNotFound) + "\n" + LOCATION_FILE_NAME, Toast.LENGTH_LONG).show();
                }
                return true;
            case MENU_MANAGE:
                // removeDialog makes onCreateDialog run again, so the list reflects the file as it
                // is now.
                removeDialog(MENU_MANAGE);
                showDialog(MENU_MANAGE);
                break;
        }
        return false;
    }

    /**
     * Handles every button by comparing the clicked view with the stored widgets; a click matches
     * at most one branch.
     */
    public void btnClick(View v) {
        // Starts an asynchronous geocoder lookup of the typed text. The reply arrives in
        // locDisplayHandler, which also stops the hourglass shown here. The keyboard is hidden so
        // the result view stays visible.
        if (v == locSearchBtn) {
            Log.d(TAG, " Start  RequestGeoCoder: " + searchBox.getText().toString());
            new RequestGeoCoder(this, searchBox.getText().toString(), locDisplayHandler);
            SystemUtils.showHourglass(this, getString(R.string.wait));
            try {
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Offline search in the favorites and the world list. The world file takes slot 1 when the
        // favorites file exists and slot 0 otherwise, so with no favorites file fileNames is
        // {WORLDFile, null}. The two-argument readFileInThread keeps this array, while the
        // three-argument one would replace it. The result text shows "not found" until a hit is
        // chosen.
        if (v == offlineBtn) {
            searchResultView.setText(Loc_NotFound + Loc_FoundFooter);
            fileNames = new String[2];
            fileNames[0] = LOCATION_FILE_NAME;
            int i = SystemUtils.fileExists(LOCATION_FILE_NAME) ? 1 : 0;
            if (SystemUtils.fileExists(WORLDFile)) {
                fileNames[i] = WORLDFile;
            }
            readFileInThread(searchBox.getText().toString(), DISP_LIST);
            try {
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The name box is shown when saving a favorite needs a name, and always in search and
        // manual modes.
        if (v.equals(saveChkBox)) {
            if (!saveChkBox.isChecked() && mode != MODE_SEARCH && mode != MODE_MAN) {
                searchBox.setVisibility(EditText.GONE);
            } else {
                searchBox.setVisibility(EditText.VISIBLE);
            }
            trashCan.setVisibility(searchBox.getVisibility());
            Loc_EnterAddress.setVisibility(searchBox.getVisibility());
            SystemUtils.hideKeyboard(this);
        }
        if (v.equals(trashCan)) {
            searchBox.setText("");
            SystemUtils.showKeyboard(this, searchBox);
        }
        // Opens the favorites file in any external viewer for plain text; when none can handle it,
        // the error is only printed.
        if (v.equals(editFavorites_Btn)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(LOCATION_FILE_NAME)), "text/plain");
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (v.equals(manageFavorites_Btn)) {
            removeDialog(MENU_MANAGE);
            showDialog(MENU_MANAGE);
        }
        // Returns coordBuff to the caller. A hidden name box is emptied first, so no stale text is
        // saved as the favorite's name. When saving is checked, the line from makeFavString is
        // appended to the favorites file.
        if (v == okBtn) {
            if (searchBox.getVisibility() != Button.VISIBLE) {
                searchBox.setText("");
            }
            if (saveChkBox.isChecked()) {
                coordBuff.name = searchBox.getText().toString();
                saveLocation(makeFavString(coordBuff));
            }
            useLastPosition = mode == MODE_GPS;
            Intent i = new Intent();
            putIntentExtras(i);
            setResult(RESULT_OK, i);
            finish();
        }
        if (v == cancelBtn) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Builds one favorites line: name;lat;lon;alt;timezone. Locale.US keeps the decimal point, and
     * semicolons in the name become commas because the semicolon separates fields. A name "A;B",
     * latitude 1.5, longitude -2.25, height 100.4 and time zone "X" give
     * "A,B;1.5000000;-2.2500000;100;X".
     */
    public static String makeFavString(GeoCoordinate geoLocation) {
        return String.format(Locale.US, "%s;%.7f;%.7f;%.0f;%s",
                geoLocation.getName().replace(";", ","),
                geoLocation.getLat(), geoLocation.getLon(), geoLocation.getHeight(),
                geoLocation.timeZoneStrg);
    }

    /**
     * Same layout, with the literal text "null" as the time zone.
     */
    public static void saveLocation(String search, double lat, double lon, double alt) {
        saveLocation(String.format(Locale.US, "%s;%.7f;%.7f;%.0f;%s",
                search.replace(";", ","), lat, lon, alt, "null"));
    }

    /**
     * Appends one line to the favorites file, creating its directory and the file first. A null
     * path, as when this runs before onCreate, falls back to location.txt in the writable
     * directory. Each line ends with CR LF. Failures are printed and logged, not thrown, so a
     * caller cannot tell whether the line was written.
     */
    public static void saveLocation(String search) {
        FileOutputStream fos = null;
        if (LOCATION_FILE_NAME == null) {
            LOCATION_FILE_NAME = SystemUtils.writeableDir + "location.txt";
        }
        File f = new File(LOCATION_FILE_NAME);
        if (!f.exists()) {
            try {
                File dir = new File(SystemUtils.stripFileDir(LOCATION_FILE_NAME));
                dir.mkdirs();
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            fos = new FileOutputStream(f, true);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "**** " + e.toString());
        }
        try {
            // A last line without a line break, as the text editor saves it, is ended first, so
            // the new line does not join it.
            RandomAccessFile last = new RandomAccessFile(f, "r");
            // An empty file gets no leading line break.
            if (last.length() > 0) {
                last.seek(last.length() - 1);
                if (last.read() != '\n')
                    search = "\r\n" + search;
            }
            last.close();
            search += "\r\n";
            fos.write(search.getBytes(), 0, search.getBytes().length);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "**** " + e.toString());
        }

    }

    /**
     * Reads degrees from text as up to three space-separated numbers (degrees, minutes, seconds)
     * and accepts a comma as the decimal point. Parsing stops at the first missing or bad part and
     * keeps what was computed so far. With two or more parts, a minus anywhere makes the result
     * negative: "-48 30" gives 48 + 30/60 = 48.5, then -48.5, and "48 30 36" gives 48 + 0.5 + 0.01
     * = 48.51. A single number is taken as is, and empty text gives 0.0.
     */
    protected double getDegInput(TextView tv) {
        String s = tv.getText().toString().replace(",", ".");
        double grd0 = 0.0, min0 = 0.0, sec0 = 0.0;
        double grd = 0.0;
        try {
            StringTokenizer stringTokenizer = new StringTokenizer(s, " ");
            grd0 = Double.parseDouble(stringTokenizer.nextToken());
            grd = grd0;
            min0 = Double.parseDouble(stringTokenizer.nextToken());
            grd = Math.abs(grd0) + (min0 / 60.0);
            if (s.contains("-")) {
                grd *= -1.0;
            }
            sec0 = Double.parseDouble(stringTokenizer.nextToken());
            grd = Math.abs(grd0) + (min0 / 60.0) + (sec0 / 3600.0);
            if (s.contains("-")) {
                grd *= -1.0;
            }
        } catch (Throwable e) {
            // fewer parts entered: keep the value parsed so far
        }
        return grd;
    }

    /**
     * Only manual mode builds a result from the fields. The same parse serves latitude, longitude
     * and altitude, and the name comes from the search box.
     */
    public void afterTextChanged(Editable s) {
        if (mode == MODE_MAN) {
            coordBuff = new GeoCoordinate(getDegInput(editLat), getDegInput(editLon), getDegInput(editAlt), searchBox.getText().toString());
            searchResultView.setText(makeLocString(coordBuff.getLat(), coordBuff.getLon(), coordBuff.getName()));
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Builds the name followed by a latitude line and a longitude line in coord_form. A latitude
     * of -999.9 or lower means no position and yields the current-position label without line
     * breaks.
     */
    public String makeLocString(double lat, double lon, String name) {
        String s;
        if (lat > -999.9) {
            s = name + String.format(LineOLatNL + AstroUtils.DMSStrg(Math.toRadians(lat), coord_form))
                    + String.format(LineOLon + AstroUtils.DMSStrg(Math.toRadians(lon), coord_form));
        } else {
            s = Loc_CurrentPos.replace("\n", "");
        }
        return s;
    }

    /**
     * Shows the last known fix of the best enabled provider without waiting for an update;
     * failures such as having no provider are ignored.
     */
    protected void getCurrentLocation() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        Log.d(TAG, "getCurrentLocation " + locationManager.getBestProvider(criteria, true));
        try {
            location = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, true));
            processLocation(location);
        } catch (Exception e) {
        }
    }

    /**
     * Stores a copy of the fix, may start a reverse-geocoding request, takes the fix as the result
     * when needed, and redraws the current-position text.
     */
    protected void processLocation(Location location) {
        try {
            this.location = new Location(location);
            Log.d(TAG, "processLocation " + this.location.getProvider());
            // Throttles geocoding: a request starts only when more than locationRequestRate ms
            // have passed since RequestGeoCoder.t0. At the 10th, 20th, 30th, 40th and 50th
            // request, the interval grows from 10000 ms to 15000, 20000, 25000, 30000 and 35000
            // ms, and then stays there.
            if (System.currentTimeMillis() - RequestGeoCoder.t0 > locationRequestRate) {
                locationRequestCounter++;
                if (locationRequestCounter % 10 == 0 && locationRequestRate < 35000L) {
                    locationRequestRate += 5000;
                }  // every 10 requests the interval grows by 5 seconds

                resultIsGeoCoded = false;
                new RequestGeoCoder(this, this.location.getLatitude(), this.location.getLongitude(), locDisplayHandler);

            }
            // The fix becomes the result when coordBuff holds the no-position latitude -999.9 or
            // the user follows GPS. Name and country are cleared so the reverse-geocoding reply
            // can fill them.
            if (coordBuff.getLat() == -999.9  || mode == MODE_GPS) {
                coordBuff = new GeoCoordinate(this.location);
                coordBuff.name = "";
                coordBuff.countryName = "";
            }
        } catch (RuntimeException e) {
        }
        // Runs even when the fix could not be used, so the view at least shows the permission or
        // waiting text.
        showCurrentLocation();
    }

    /**
     * Shows the fix with a label for GPS or network origin and its accuracy, plus the
     * reverse-geocoded address in brackets once it is known; with no fix it shows the default
     * label.
     */
    protected void showCurrentLocation() {
        if (location != null) {
            lastPositionView.setText(makeLocString(location.getLatitude(), location.getLongitude(), (location.getProvider().equals("gps") ? Loc_actual_GPS : Loc_actual_NET) + String.format(AstroUtils.locale, Accuracy, location.getAccuracy())) + "\n");
            if (locName != "") {
                lastPositionView.append("\t\t(" + locName + ")");
            }
        } else {lastPositionView.setText(Loc_CurrentPos);}

    }

    /**
     * Shows coordBuff as "name, country" and, only for a positive altitude, the height in metres;
     * the name also goes into the search box.
     */
    protected void displayLocation(String ext) {
        searchResultView.setVisibility(TextView.VISIBLE);
        searchResultView.setText(ext+makeLocString(coordBuff.getLat(), coordBuff.getLon(), coordBuff.getName() + ", " + coordBuff.countryName));
        if (coordBuff.getAlt() > 0.0) {
            searchResultView.append("  " + String.format(getString(R.string.alt) + " %.0f" + getString(R.string.m), coordBuff.getAlt()));
        }
        searchResultView.setVisibility(TextView.VISIBLE);
        searchBox.setText(coordBuff.getName());
    }

    /**
     * Parses searchResult line drop_counter, laid out as country;name;lat;lon with optional
     * altitude and, for favorites, a time zone. A first field of "FAV" or starting with "*" marks
     * a favorite and is cleared as the country; MEX and BRA set the country by mode. In world
     * modes, "Paris, Ile-de-France" under "FR" becomes name "Paris" and country "FR,
     * Ile-de-France". Only a valid position with both coordinates replaces coordBuff and is
     * displayed, but the parsed value is always returned. A line with fewer than two fields makes
     * nextToken throw.
     */
    public GeoCoordinate getGeoLocation(int drop_counter) {
        boolean isFav;
        StringTokenizer stringTokenizer = new StringTokenizer(searchResult.get(drop_counter), ";");
        GeoCoordinate g = new GeoCoordinate();
        g.countryName = stringTokenizer.nextToken();
        isFav = g.countryName.equals(FAV_MARK) || g.countryName.startsWith("*");
        if (isFav) {
            g.countryName = "";
        }
        if (mode == MODE_MEX) {
            g.countryName = "Mexico";
        }
        if (mode == MODE_BRA) {
            g.countryName = "Brazil";
        }
        g.name = stringTokenizer.nextToken();
        if (mode>=MODE_WORLD && mode<=MODE_WORLD3 && g.name.contains(",")) {
            int k=g.name.indexOf(",");
            g.countryName=g.countryName+g.name.substring(k);
            g.name=g.name.substring(0,k);
        }
        String latStrg,lonStrg;
        latStrg = stringTokenizer.hasMoreTokens() ? stringTokenizer.nextToken().trim() : "";
        // An empty latitude or longitude field marks the coordinate as missing, whatever firstVal
        // returns for it.
        boolean coordMissing=latStrg.equals("");
        g.setLat(AstroUtils.firstVal(latStrg));
        lonStrg = stringTokenizer.hasMoreTokens() ? stringTokenizer.nextToken().trim() : "";
        if (lonStrg.equals("")) {coordMissing=true;}
        g.setLon(AstroUtils.firstVal(lonStrg));
        // Altitude is optional; the time zone field is read only for favorites, which is the
        // layout makeFavString writes.
        if (stringTokenizer.hasMoreTokens()) {
            g.setAlt(AstroUtils.firstVal(stringTokenizer.nextToken()));
        }
        if (isFav && stringTokenizer.hasMoreTokens()) {
            g.timeZoneStrg = stringTokenizer.nextToken();
        }
        if (g.isValid() && !coordMissing) {
            if (!g.name.equals("")) {
                g.isGeocoded = true;
            }
            coordBuff = g;
            displayLocation(Loc_FoundHeader);
            useLastPosition = false;
        }
        return g;
    }

    /**
     * Reads or downloads one file in the background. From Android 10 on, a file the app may not
     * access opens the storage access picker instead. The search and return code are kept in the
     * static buffers, and onActivityResult restarts the read once access is granted. A name ending
     * in location.txt uses REQUEST_CODE_OPEN_LOC_FILE, so the result handler can adopt the picked
     * file as the favorites file.
     */
    public void readFileInThread(String fileName, String searchString, int retVal) {
        fileNames = new String[1];
        fileNames[0] = fileName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int fileAccess = Saf.checkFileAccess(this, fileName);
            if (fileAccess == Saf.FILE_ACCESS_DENIED) {
                Log.d(TAG, "readFileInThread : " + fileName);
                Uri uri = Saf.getPersistableUriPath(this, REQUEST_CODE_OPEN_PERSISTENT_PATH);

                searchBuffered = searchString;
                returnOptionBuffered = retVal;

                int reqCode = fileName.endsWith(LOCATION_FILE_NAME0) ? REQUEST_CODE_OPEN_LOC_FILE : REQUEST_CODE_OPEN_FILE;
                Saf.displayInfoAndOpenFile(this, R.string.AndroidQFileHint, uri, SysUtils.getFileName(fileName), reqCode);
            } else {
                readFileInThread(searchString, retVal);
            }
        } else {
            readFileInThread(searchString, retVal);
        }
    }

    /**
     * Starts myRunnable on a new thread with the current fileNames. A progress dialog is shown
     * unless the run is silent or a dialog is already up. It says "downloading" when the first
     * file is absent outside favorites mode. handler dismisses it later.
     */
    public void readFileInThread(String search, int retVal) {
        if (progDialog == null && retVal != DOWNLOAD_SILENT) {
            try {
                progDialog = new ProgressDialog(this);
                if (!SystemUtils.fileExists(fileNames[0]) && mode != MODE_FAV) {
                    progDialog.setMessage(getString(R.string.downloadFile));
                } else {
                    progDialog.setMessage(getString(R.string.wait));
                }
                progDialog.show();
                Log.d(TAG, "readFileInThread, progDialog.show()");
            } catch (Exception e) {
            }
        }
        // The thread reads these statics, so they are set before it starts.
        threadSearch = search;
        threadReturnOption = retVal;
        myThread = new Thread(myRunnable);
        myThread.start();
    }

    /**
     * Reads into searchResult.
     */
    public boolean readFile(String filename, String search, boolean clear) {
        return readFile(filename, search, searchResult, clear);
    }

    /**
     * Appends to list the trimmed lines of a file that match search, then sorts the list. Without
     * a file name it only sorts and returns false. Any read error also returns false.
     */
    public boolean readFile(String filename, String search, List<String> list, boolean clear) {
        Log.d(TAG, "readFile: " + filename + "  Search: " + search);
        if (filename == null || filename.equals("")) {
            Collections.sort(list);
            Log.d(TAG, "readFile, found: " + list.size());
            return false;
        }
        BufferedReader br;
        String s;
        try {
            if (clear) {
                list = new ArrayList<String>();
            }
            br = new BufferedReader(new FileReader(filename));

            Collator c = Collator.getInstance(Locale.US);  // locale-aware comparison of accented characters
            c.setStrength(Collator.PRIMARY);   // ignore case and accents
            while ((s = br.readLine()) != null) {
                s = s.trim();
                // Favorites lines have no country field. The "FAV;" prefix gives them the same
                // country;name;lat;lon layout as the city files and lets getGeoLocation recognise
                // them. A blank line stays blank, so the filter below drops it.
                if (filename.equals(LOCATION_FILE_NAME) && !s.equals("")) {
                    s = "FAV;" + s;
                }
                // A line is kept when it is not blank and one of these holds. The search is empty.
                // Or the search is one character and the line starts with it. Or the search
                // contains ";" and the line starts with it, so "FR;P" keeps "FR;Paris;...". Or the
                // field after the first ";" starts with the search. That last test runs whenever
                // the others fail, so a single "P" also keeps lines whose name starts with P. With
                // PRIMARY strength, "munc" matches "München".
                if (!s.equals("") &&
                    (search.length() == 0
                        || (search.length() == 1 && c.compare(s.substring(0, search.length()), search) == 0)
                        || (search.contains(";") && c.compare(s.substring(0, search.length()), search) == 0)
                        || c.compare(s.substring(s.indexOf(";") + 1, s.indexOf(";") + 1 + search.length()), search) == 0
                    )
                ) {
                    list.add(s);
                }
            }
            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "readFile: FileNotFound Exception: " + filename);
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "readFile: IO Exception");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "readFile: general Exception");
            return false;
        }
        // Plain String order; the DISP_LIST dialog sorts again after renaming favorites.
        Collections.sort(list);

        Log.d(TAG, "readFile, found: " + list.size());
        return true;
    }

    /**
     * Files that myRunnable works through in order; null or empty slots are skipped. The array is
     * static and is replaced by each three-argument readFileInThread call.
     */
    public static String[] fileNames;
    /**
     * Return code the thread posts on success; DOWNLOAD_ONLY and DOWNLOAD_SILENT runs post nothing
     * at the end.
     */
    protected static int threadReturnOption;
    protected Thread myThread;

    /**
     * Background read. It downloads each missing file in fileNames (never in favorites mode) and
     * reads it with threadSearch. Hits from all files end up in one list, which replaces
     * searchResult only when the run ends, so the UI thread never reads a list being filled.
     * The run ends with one message: what is threadReturnOption on success, MSG_NOTFOUND
     * otherwise. fileNames, threadSearch and threadReturnOption are static and are read while the
     * thread runs, so only one read should be in flight at a time.
     */
    final Runnable myRunnable = new Runnable() {
        public void run() {
            Message msg = new Message();
            List<String> found = new ArrayList<String>();
            boolean ok = false;
            for (int i = 0; i < fileNames.length; i++) {
                if (fileNames[i] != null && fileNames[i] != "") {
                    // A missing city file is downloaded to its path from fileURLDir plus the bare
                    // file name; the favorites file is never downloaded.
                    if (!SystemUtils.fileExists(fileNames[i]) && mode != MODE_FAV) {
                        Log.d(TAG, "myRunnable: Start Download: " + fileURLDir + SystemUtils.stripFileName(fileNames[i]));
                        if (SystemUtils.downloadFromUrl(fileURLDir + SystemUtils.stripFileName(fileNames[i]), fileNames[i])) {
                            Log.d(TAG, "myRunnable: Download complete");
                            msg.what = MSG_DownloadComplete;
                        } else {
                            Log.d(TAG, "myRunnable: Download error");
                            msg.what = MSG_DownloadError;
                        }
                        if (threadReturnOption != DOWNLOAD_SILENT) {
                            // A Message that has been sent cannot be sent again, which is why new
                            // instances are made before each later send.
                            handler.sendMessage(msg);
                        }
                    }
                    if (threadReturnOption != DOWNLOAD_ONLY && threadReturnOption != DOWNLOAD_SILENT) {
                        msg = new Message();
                        if (readFile(fileNames[i], threadSearch, found, false)) {
                            ok = true;
                        }
                    }
                }
            }
            searchResult = found;
            if (threadReturnOption != DOWNLOAD_ONLY && threadReturnOption != DOWNLOAD_SILENT) {
                msg = new Message();
                if (ok) {
                    msg.what = threadReturnOption;
                } else {
                    msg.what = MSG_NOTFOUND;
                }
                handler.sendMessage(msg);
            }
        }
    };
    /**
     * Message codes posted to handler; DOWNLOAD_FILE and DISP_LIST also serve as dialog ids in
     * onCreateDialog.
     */
    protected static final int MSG_FINISH = 1, MSG_NOTFOUND = 2,
            DISP_SPINNER2 = 12, DOWNLOAD_ONLY = 10, DOWNLOAD_SILENT = 11, DOWNLOAD_FILE = 20,
            ACTIVATE_SPINNER3 = 23, DISP_LIST = 15, DISP_SPINNER4 = 14, MSG_DownloadComplete = 5, MSG_DownloadError = 6;

    protected Handler classHandler;

    /**
     * Runs on the UI thread with the outcome of a background read; classHandler refers to the same
     * object.
     */
    public Handler handler = classHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // The progress dialog stays up on a download-complete message because a read of the
            // same file still follows, except in DOWNLOAD_ONLY runs, where nothing follows.
            if (progDialog != null && (msg.what != MSG_DownloadComplete || threadReturnOption == DOWNLOAD_ONLY)) {
                progDialog.dismiss();
                progDialog = null;
            }

            switch (msg.what) {
                case MSG_NOTFOUND: //Nothing found in spinner4
                    spinner4.setEnabled(false);
                    if (mode == MODE_FAV) {
                        Toast.makeText(getApplicationContext(), getString(R.string.noFav), Toast.LENGTH_LONG).show();
                    }
                    break;
                case DISP_SPINNER2:
                    buildSpinnerList(spinner2, spinMode2);
                    break;
                case MSG_DownloadComplete:
                    Toast.makeText(getApplicationContext(), getString(R.string.downloadFinish), Toast.LENGTH_LONG).show();
                    break;
                case MSG_DownloadError:
                    Toast.makeText(getApplicationContext(), getString(R.string.downloadError), Toast.LENGTH_LONG).show();
                    break;
                // A country with more than 70 cities gets a letter spinner to narrow the choice;
                // smaller lists go straight into spinner4.
                case ACTIVATE_SPINNER3: //City Spinner
                    if (searchResult.size() > 70) {
                        buildSpinnerABC(spinner3, spinMode3);
                        if (spinMode4 > 0) {
                            readFileInThread(getState((String) spinner2.getSelectedItem()) + ";" + spinner3.getItemAtPosition(spinMode3).toString(), DISP_SPINNER4);
                        }
                    } else {
                        spinner3.setVisibility(Spinner.GONE);
                        buildSpinnerList(spinner4, spinMode4);
                    }
                    break;
                // Several hits open a pick list, a single hit is applied at once, and no hit shows
                // a toast.
                case DISP_LIST: //FAV and City list
                    if (searchResult.size() > 1) {
                        removeDialog(DISP_LIST);
                        try {
                            showDialog(DISP_LIST);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (searchResult.size() == 1) {
                        // Same outcome as choosing the only row of the pick list.
                        GeoCoordinate g = getGeoLocation(0);
                        if (g.isValid()) {
                            coordBuff = g;
                            displayLocation(Loc_FoundHeader);}
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.Loc_NotFound).replace("\n", ""), Toast.LENGTH_LONG).show();
                    }
                    break;
                // An empty list disables spinner4; in favorites mode the user is also told there
                // are no favorites.
                case DISP_SPINNER4: //FAV and City after selecting by letter A-Z
                    if (searchResult.size() == 0) {
                        spinner4.setEnabled(false);
                        if (mode == MODE_FAV) {
                            Toast.makeText(getApplicationContext(), getString(R.string.noFav), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        buildSpinnerList(spinner4, spinMode4);
                    }
                    break;
            }
        }
    };

    /**
     * Null while no progress dialog is shown; readFileInThread checks it to avoid stacking
     * dialogs.
     */
    protected ProgressDialog progDialog = null;

    /**
     * Downloads a file without a dialog or messages; the run reads nothing.
     */
    protected void startDownload(String fileName) {
        Log.d(TAG, "LocInpCl.startDownload: " + fileName);
        readFileInThread(fileName, "", DOWNLOAD_SILENT);
    }

    /**
     * Builds the dialogs by id. The activity keeps a dialog once it is built, so callers run
     * removeDialog first to force a rebuild from the current data.
     */
    @Override
    public Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            // Asks before downloading the world list. OK sets the requested mode again, which now
            // passes the missing-file check and starts the download. No puts spinner1 back on the
            // previous mode's row.
            case DOWNLOAD_FILE:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(String.format(getString(R.string.needsDownload), fileSizeString))
                        .setCancelable(false)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mode = requestedMode;
                                setMode(requestedMode);
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                spinner1.setSelection(modeToSpinner1[oldMode] + 1);
                            }
                        });
                return builder.create();
            case DISP_LIST:
                // Favorites are renamed from "FAV;" to "*AV;" in searchResult. "*" sorts before
                // digits and letters, so favorites come first, and getGeoLocation still recognises
                // them. The rows follow searchResult's order, so the tapped index goes straight to
                // getGeoLocation.
                for (int i = 0; i < searchResult.size(); i++) {
                    if (searchResult.get(i).startsWith(FAV_MARK)) {
                        searchResult.set(i, "*" + searchResult.get(i).substring(1));
                    }
                }
                Collections.sort(searchResult);
                builder = new AlertDialog.Builder(this);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
                for (int i = 0; i < searchResult.size(); i++) {
                    try {
                        String s = searchResult.get(i);
                        if (!s.equals("") && s.contains(";")) {
                            boolean isFav = s.startsWith("*");
                            String country = s.substring(0, s.indexOf(";"));
                            String city = s.substring(s.indexOf(";") + 1);
                            city = city.substring(0, city.indexOf(";"));
                            // Favorites show as "* name"; other places show as "name, country",
                            // indented to line up.
                            adapter.add(isFav ? "* " + city : "   " + city + ", " + country);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Error SearchResult: " + searchResult.get(i));
                    }
                }
                builder.setTitle(R.string.nothingSelected)
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                GeoCoordinate g = getGeoLocation(which);
                                Log.d(TAG, "Selected " + g.isValid() + ":  " + g.name);
                                if (g.isValid()) {
                                    coordBuff = g;
                                    displayLocation("");
                                }
                            }
                        });
                return builder.create();
            // Lists the favorites for deletion. mSelectedItems starts with every line and holds
            // the lines to keep: checking a row removes its line, and unchecking adds it back at
            // the end. OK rewrites the file only when a line was dropped. It first backs the file
            // up with SystemUtils.bakFile, then writes the kept lines without the "FAV;" prefix,
            // with CR LF, in the sorted order readFile produced.
            case MENU_MANAGE:
                List<String> favList = new ArrayList<String>();
                readFile(LOCATION_FILE_NAME, "", favList, false);
                final ArrayList<String> favs = new ArrayList<String>();
                final ArrayList<String> mSelectedItems = new ArrayList<String>();
                for (int i = 0; i < favList.size(); i++) {
                    String s;
                    try {
                        s = favList.get(i);
                        if (!s.equals("") && s.contains(";")) {
                            String city = s.substring(s.indexOf(";") + 1);
                            favs.add(city.substring(0, city.indexOf(";")));
                            mSelectedItems.add(favList.get(i)); // Where we track the selected items
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TAG, "  favList: " + favList.size() + " favs " + favs.size());
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.deleteFavorites))
                        .setCancelable(true)
                        .setMultiChoiceItems(favs.toArray(new String[favs.size()]), null,
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which,
                                                        boolean isChecked) {
                                        if (isChecked) {
                                            mSelectedItems.remove(favList.get(which));
                                            Log.d(TAG, "delete, Sum:" + mSelectedItems.size() + ": " + which + "  " + favList.get(which));
                                        } else if (!mSelectedItems.contains(favList.get(which))) {
                                            mSelectedItems.add(favList.get(which));
                                            Log.d(TAG, "add, Sum:" + mSelectedItems.size() + ": " + favList.get(which));
                                        }
                                    }
                                })
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id) {
                                // remove the items which are selected.
                                if (mSelectedItems.size() != favList.size()) {
                                    SystemUtils.bakFile(LOCATION_FILE_NAME);
                                    try {
                                        File f = new File(LOCATION_FILE_NAME);
                                        FileOutputStream fos = new FileOutputStream(f);
                                        OutputStreamWriter osw = new OutputStreamWriter(fos);
                                        for (int i = 0; i < mSelectedItems.size(); i++) {
                                            osw.write(mSelectedItems.get(i).substring("FAV;".length()) + "\r\n");
                                        }
                                        osw.flush();
                                        osw.close();
                                        // The toast shows how many lines were dropped; for
                                        // example, 5 favorites with 2 kept gives 3.
                                        Toast.makeText(getApplicationContext(), (favList.size() - mSelectedItems.size()) + getString(R.string.deletedFavorites), Toast.LENGTH_SHORT).show();
                                        // Rebuilds the favorites spinner from the rewritten file.
                                        if (mode == MODE_FAV) {
                                            setMode(MODE_FAV);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                return builder.create();
        }
        return null;
    }

    /**
     * Each update goes through processLocation, which throttles geocoding and redraws the view.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, String.format(Locale.US,"Loc_I_C onLocationChanged: %s +%7.4f deg %7.4f deg",
                location.getProvider(),location.getLatitude(),location.getLongitude() ));
        processLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * When a provider is switched off, updates are requested again at coarse accuracy from the
     * best provider still enabled; errors are ignored.
     */
    @Override
    public void onProviderDisabled(String provider) {

        Log.d(TAG, "Loc_I_C onProviderDisabled: " +provider);
        try {
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), MIN_GPS_LOCATION_UPDATE_TIME, MIN_GPS_LOCATION_UPDATE_DISTANCE, this);

        } catch (Exception e) {
        }
    }

    /**
     * When a provider comes back, fine accuracy is requested again.
     */
    @Override
    public void onProviderEnabled(String provider) {
        Log.d(TAG, "Loc_I_C onProviderEnabled: " +provider);
        try {
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), MIN_GPS_LOCATION_UPDATE_TIME, MIN_GPS_LOCATION_UPDATE_DISTANCE, this);

        } catch (Exception e) {
        }

    }

    /**
     * Finishes a read that readFileInThread put off for the storage access picker, using the
     * buffered search and return code.
     */
    @Override
    protected void onActivityResult(int requestCode, int
            resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Once access to a directory tree is granted, the same file in fileNames[0] is read
            // again.
            case REQUEST_CODE_OPEN_PERSISTENT_PATH:
                if (resultCode == RESULT_OK) {
                    Saf.onActivityResultTree(this, data);
                    readFileInThread(fileNames[0], searchBuffered, returnOptionBuffered);
                }
                break;
            // The picked file becomes the favorites path, and a file other than the private copy
            // is also imported and duplicated through Saf. A cancelled pick falls back to the
            // private copy. The read starts in both cases.
            case REQUEST_CODE_OPEN_LOC_FILE:
                if (resultCode == RESULT_OK) {
                    Saf.onActivityResultFile(getApplication(), data);
                    LOCATION_FILE_NAME = Saf.getFilePathFromUri(data.getData());
                    Log.d(TAG, "onActivityResult Loc: " + LOCATION_FILE_NAME);
                    if (!LOCATION_FILE_NAME.equals(LOCATION_FILE_NAME_PRIVATE)) {
                        Saf.importFile(this, data.getData());
                        Saf.duplicateFile(this, data.getData());
                    }
                } else {
                    LOCATION_FILE_NAME = LOCATION_FILE_NAME_PRIVATE;
                    Log.d(TAG, "onActivityResult false Loc: " + LOCATION_FILE_NAME);
                }
                Log.d(TAG, "FileAccess: " + Saf.checkFileAccess(this, LOCATION_FILE_NAME));
                readFileInThread(LOCATION_FILE_NAME, searchBuffered, returnOptionBuffered);
                break;
            // Reads the picked file under the name taken from its Uri.
            case REQUEST_CODE_OPEN_FILE:
                if (resultCode == RESULT_OK) {
                    Saf.onActivityResultFile(getApplication(), data);
                    readFileInThread(Saf.getFileNameFromUri(this, data.getData()), searchBuffered, returnOptionBuffered);
                }
                break;
        }
    }

    /**
     * One listener class serves all four spinners and acts by the AdapterView it is called for.
     * spinner1 sets the mode, spinner2 and spinner3 start narrower reads, and spinner4 applies the
     * chosen place.
     */
    public class spinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> a, View v, int position, long id) {
            Log.d(TAG, "spinnerItemSelectedListener, pos: " + position + "  blocked: " + blockSpinnerSel);
            // Selections made in code, and null items, are ignored. The exception is spinner4 with
            // a saved row above 0: it takes that row once and then clears it, which restores the
            // last city after a restart.
            if (blockSpinnerSel || a.getItemAtPosition(position) == null) {
                if (a.equals(spinner4) && spinMode4 > 0) {
                    position = spinMode4;
                    spinMode4 = 0;
                } else {
                    return;
                }
            }
            clearModes();
            if (a.equals(spinner1)) {
                Log.d(TAG, "spinner1 ItemSelectedListener: " + a.getItemAtPosition(position).toString() + " Pos: " + position + ",  ****");
                // Subtracts the hint row; with the current spinner1Items, position 2 is MODE_FAV.
                setMode(spinner1Items[position-1]);
                if (mode == MODE_FAV) {
                    // performClick opens the next spinner's dropdown, so the user can go on
                    // choosing without another tap.
                    spinner4.performClick(); // for listener selecting spinner4
                }
                if ((mode > MODE_FAV && mode <= MODE_BRA) || (mode>= MODE_WORLD && mode<=MODE_WORLD3)) {
                    spinner2.performClick(); // for listener selecting spinner2
                }
            } else if (a.equals(spinner2)) {
                Log.d(TAG, "spinner2 ItemSelectedListener: " + a.getItemAtPosition(position).toString() + " Pos: " + position);
                if (spinner2.getTag() != null) {Log.d(TAG, "  TAG:  " + spinner2.getTag());}
                // The search passed on depends on the list. For country lists, "code;" (for
                // example "FR;") fetches all cities of that country, and the letter step follows.
                // For MEX and BRA, spinner2 holds letters, so the single letter goes straight to
                // the city list.
                switch (mode) {
                    case MODE_USA:
                        clearSpinner(spinner4);
                        spinner4.setEnabled(false);
                        readFileInThread(USFile, getState(a.getItemAtPosition(position).toString()) + ";", ACTIVATE_SPINNER3);  // city list
                        break;
                    case MODE_CAN:
                        clearSpinner(spinner4);
                        spinner4.setEnabled(false);
                        readFileInThread(CANFile, getState(a.getItemAtPosition(position).toString()) + ";", ACTIVATE_SPINNER3); //city list
                        break;
                    case MODE_BRA:
                        readFileInThread(BRAFile, a.getItemAtPosition(position).toString(), DISP_SPINNER4);
                        break;
                    case MODE_MEX:
                        readFileInThread(MEXFile, a.getItemAtPosition(position).toString(), DISP_SPINNER4);
                        break;
                    case MODE_WORLD:
                    case MODE_WORLD2:
                    case MODE_WORLD3:
                        clearSpinner(spinner4);
                        spinner4.setEnabled(false);
                        readFileInThread(WORLDFile,getState(a.getItemAtPosition(position).toString()) + ";", ACTIVATE_SPINNER3); //city list
                }
            } else if (a.equals(spinner3)) {
                Log.d(TAG, "spinner3 ItemSelectedListener: " + a.getItemAtPosition(position).toString() + " Pos: " + position);
                // Narrows to country and letter, for example "FR;P" for cities of France that
                // start with P.
                switch (mode) {
                    case MODE_USA:
                        readFileInThread(USFile, getState((String) spinner2.getSelectedItem()) + ";" + a.getItemAtPosition(position).toString(), DISP_SPINNER4);
                        break;
                    case MODE_CAN:
                        readFileInThread(CANFile, getState((String) spinner2.getSelectedItem()) + ";" + a.getItemAtPosition(position).toString(), DISP_SPINNER4);
                        break;
                    case MODE_WORLD:
                    case MODE_WORLD2:
                    case MODE_WORLD3:
                        readFileInThread(WORLDFile, getState((String) spinner2.getSelectedItem()) + ";" + a.getItemAtPosition(position).toString(), DISP_SPINNER4);
                        break;
                }

            } else if (a.equals(spinner4)) {
                Log.d(TAG, "spinner4 ItemSelectedListener: " + a.getItemAtPosition(position).toString() + " Pos: " + position);
                searchResultView.setVisibility(TextView.VISIBLE);
                // One less than the row because of the hint row at position 0. The result fields
                // are filled only for a valid place, but the result view is refreshed in every
                // case.
                GeoCoordinate geoLocation = getGeoLocation(position - 1);
                if (geoLocation.isValid()) {
                    coordBuff = geoLocation;
                    fillLocationData(coordBuff);
                }
                displayLocation("");

            }
        }

        /**
         * Only logged.
         */
        public void onNothingSelected(AdapterView<?> arg0) {
            Log.d(TAG, "spinnerItemSelectedListener:  Nothing selected");
        }
    }
}
