package sylelor.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Method;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class provides helper functions to access some functions of the Android system.
 * 
 * System and Hardware Inventory
 * -----------------------------
 * getDisplayDensity
 * isOrientationPortrait
 * getMinScreenSize
 * getBatteryTemperature
 * 
 * Android Functions
 * -----------------
 * isIntentAvailable		Checks if an application with an Intent filter exists and is enabled.
 * findAppByName			Search for launchable apps and return their ActivityInfo.
 * launchApp				Starts a launchable Application / Activity
 * lauchBrowser				Launches the default browser. 
 * 
 * Settings
 * --------
 * getPrivateDir			Returns the path to the private directory of the App. Can be usd for settings files.  
 * 
 * UI functions
 * ------------
 * configureActionBar
 * hideKeyboard
 * showKeyboard
 * px      dp
 *    pxToDp convert device-dependent pixels (pixel) units into device independent pixel (dp, sp) units
 *    dpToPx                    "
 * pxToSp    
 * 
 */
public class SystemUtils extends SysUtils{
	
	/**
	 * This hides SysUtils.TAG. Methods inherited from SysUtils still log with "SysUtils".
	 */
	public static String TAG = "SystemUtils";
	
	/**
	 * ARGB values with alpha 0xff, so the bar is fully opaque.
	 */
	public static final int ACTION_BAR_COLOR = 0xff293d53;
	public static final int ACTION_BAR_ASTRO_RED = 0xff440808;


   
	
	/**
	 * Hide the Android Keyboard
	 * @param activity
	 */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus is null when nothing has focus. The resulting exception is swallowed,
		// and the next line still hides the keyboard through the window mode.
		if(imm != null) try { imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); } catch (Exception e) {}
		// ALWAYS_HIDDEN also applies when the window gains focus later.
		try {activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);} catch (Exception e) {}
	}
	



    /**
     * Show Keyboard
     * Usage showKeyboard(Activity this, editText);
     * @param activity
     * @param view
     */
    public static void showKeyboard(Activity activity, View view) {
    	InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    	if(imm != null) {
    		// The input method only shows for a focused view, so focus is requested first.
    		view.requestFocus();
    		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    	}
    }
	

	

	/**
	 * Get the shorter pixel dimension of the phone.
	 * Works also if another app keeps the screen in landscape orientation.
	 * @param context
	 * @return
	 */
	public static int getMinScreenSize(Context context){
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
		// Taking the minimum gives the same value in portrait and landscape.
		return Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
	}
	


	
	/**
	 * Returns true if the phone's display is currently oriented vertically.
	 * @return
	 */
	public static boolean isOrientationPortrait(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    // DisplayMetrics: Information about how wide and tall the display is, and the density and fontscale. Can be used to compute DPI.
	    DisplayMetrics outMetrics = new DisplayMetrics ();
	    display.getMetrics(outMetrics);
	    // A square display reports false.
	    return outMetrics.widthPixels < outMetrics.heightPixels;	    
	}
	
	
	
	
	/**
	 * Get the Density of the screen
	 * @param context
	 * @return
	 */
	public static double getDisplayDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
	
	
	
	/**
	 * Get the temperature of the battery in °C
	 * @param context
	 * @return
	 */
	public static double getBatteryTemperature(Context context) {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
		// registering anything. If there is none, the result is null and the next line throws.
		Intent batteryStatus = context.registerReceiver(null, ifilter);

		int temp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
		// The extra is in tenths of a degree, e.g. 315 gives 31.5. A missing extra gives 0.0.
		return (double) temp / 10.0;
	}
	
	
	
	/**
	 * Test whether an Intent object is available within the Android Environment. 
	 * @param context
	 * @param action
	 * @return
	 */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        // MATCH_DEFAULT_ONLY counts only activities declaring CATEGORY_DEFAULT, the ones an
        // implicit startActivity can reach.
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
    
    
    
    
    /**
     * Find an app with specific paramaters in its Intents.
     * Find the right App class with its label or the class name.
     * Only MAIN - LAUNCHER activities with the Intent Filter are queried
     * Return the ActivityInfo to start the App with startActivity.
     * @param appName
     * @param context
     * @return
     */
    public static ActivityInfo findAppByName(String appName, Context context){
    	int cntAppFound = 0;
    	ResolveInfo appI;
    	final PackageManager pm = context.getPackageManager();
    	
    	// Ready to start app with main Intent
    	ActivityInfo actInfo = null;
    	Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
    	mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    	List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
    	
    	// Search for the right app
    	//############################
    	// Search for exactly the same label. First one is returned.
    	int in = -1;
    	// Three passes: exact label, case-insensitive label, then class-name substring. Each stops
    	// at the first match and leaves in at its index. An empty app list throws
    	// IndexOutOfBoundsException on apps.get(0).
    	do{
    		in++;
			appI = apps.get(in);
    		if(appI.loadLabel(pm).equals(appName)) {
    			cntAppFound++;
    		}
    	} while (in < apps.size()-1 && cntAppFound <= 0);
    	
    	// If no success try case-insensitive
    	if(cntAppFound == 0){ 
    		in = -1;
	    	do{
	    		in++;
	    		appI = apps.get(in);
    			if(appI.loadLabel(pm).toString().toLowerCase().equals(appName.toLowerCase())) {
    				cntAppFound++;
    			}
    		} while (in < apps.size() - 1 && cntAppFound <= 0);
    	}
    	
    	// If not success try to detect with class name
    	if(cntAppFound == 0) {
    		in = -1;
    		do {
    			in++;
    			appI = apps.get(in);
    			// Matches any part of the fully qualified class name, e.g. "calc" finds a class
    			// ending in "Calculator".
    			if(appI.activityInfo.name.toLowerCase().contains(appName.toLowerCase())) {
    				cntAppFound++;
    			}
    		} while (in < apps.size() - 1 && cntAppFound <= 0);
    	}
    	
    	//############################
    	//End Search
    	if(cntAppFound > 0) actInfo = apps.get(in).activityInfo;
    	
    	return actInfo;
    }



    public static float pxToSp(Context context, Float px) {
    	// scaledDensity includes the user's font-size setting, so sp follow it.
    	float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
    	return px / scaledDensity;
    }



	/**
	 * Convert device-dependent pixel (pixel) units into device independent pixel (dp) units.
	 * @param px
	 * @param context
	 * @return
	 */
    public static float pxToDp(float px, Context context){
        // The baseline is 160 dpi: at 480 dpi the factor is 3.0, so 300 px gives 100 dp.
        return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }



	/**
	 * Convert dp (device independent pixel) units into device-dependent pixel (pixel) units.
	 * @param dp
	 * @param context
	 * @return Number of pixel
	 */
    public static int dpToPx(float dp, Context context){
        // At 480 dpi the factor is 3, so 10 dp gives 30 px. The int cast truncates any fraction.
        return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }
    
    
    

    /**
     * Displays the action bar with the default color and without the "up" navigation in the top left corner.
     */
    public static void configureActionBar(Activity activity) {
    	configureActionBar(activity, SystemUtils.ACTION_BAR_COLOR);
    }
    public static void configureActionBar(Activity activity, int color) {
    	try {
		    // getActionBar needs API 11. It returns null when the theme has no action bar, and the
		    // resulting exception is caught below.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		    	ActionBar actionBar = activity.getActionBar();
	    		actionBar.setBackgroundDrawable(new ColorDrawable(color));
	    		// DISPLAY_HOME_AS_UP is not set, so no up arrow is shown.
	    		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		    	
		        // The first non-null wins, in this order: activity logo, activity icon,
		        // application logo, application icon. NameNotFoundException from these lookups
		        // ends in the outer catch.
		        Drawable logo = null;
		    	// Display Logo instead or symbol in front of App Name
		    	// Try to retrieve a "Logo" for this context's activity.
		    	if(logo == null) logo = activity.getPackageManager().getActivityLogo(activity.getComponentName());
		    	// Retrieve the icon for an activity.
		    	if(logo == null) logo = activity.getPackageManager().getActivityIcon(activity.getComponentName());
		    	// Retrieve the global logo of an application.
		    	if(logo == null) logo = activity.getPackageManager().getApplicationLogo(activity.getApplicationInfo());
		    	// Retrieve the icon of an application.
		    	if(logo == null) logo = activity.getPackageManager().getApplicationIcon(activity.getApplicationInfo());
		    	if(logo != null) activity.getActionBar().setIcon(logo);
		    }
		} catch(Exception x) {x.printStackTrace(); }
    }
    
    
    
    /**
     * Starts a launchable Application / Activity
     * @param app
     * @param context (MainActivity)
     */
    public static void launchApp(ActivityInfo app, Context context) {
		Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    // NEW_TASK is needed when context is not an Activity. RESET_TASK_IF_NEEDED brings an
	    // existing task forward as the launcher does.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
	    	      Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	    // An explicit component targets exactly this activity, so no chooser appears.
	    intent.setComponent(new ComponentName(app.applicationInfo.packageName, app.name));
	    context.startActivity(intent);
    }
    
    
    
    /**
     * Starts a launchable Application / Activity with the Application Name
     * @param appName
     * @param context (MainActivity)
     */
    public static boolean launchApp(String appName, Context context) {
    	ActivityInfo actInfo = findAppByName(appName, context);
    	if(actInfo != null) {
    		launchApp(actInfo, context);
    		return true;
    	} else return false;
    }
    
    
    
    /**
     * Launch the Browser
     * @param context
     * @param url
     */
	public static void lauchBrowser(Context context, String url) {
		// ActivityNotFoundException, when no app handles the URL, is caught and printed.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try { context.startActivity(i);
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	
	
	
	/**
	 * Get path to the private part of internal storage with terminating "/".
	 * @param context
	 * @return path and filename with terminating "/"
	 */
	public static String getPrivateDir(Context context) {
		// The trailing "/" lets callers append a file name directly.
		return context.getFilesDir().getPath().toString() + "/";
	}
	
	
	
	/**
	 * Returns the build time in mill seconds.
	 * @param applicationInfo
	 * @return 0 if no value is found or the build time.
	 */	
	public static long getBuildMillis(ApplicationInfo applicationInfo) {
		long buildMillis = 0L;
	    try {
	        ZipFile zf = new ZipFile(applicationInfo.sourceDir);
	        // Uses the time stored for the classes.dex entry in the installed APK. A missing entry
	        // throws on ze.getTime(), and the caught exception leaves 0.
	        ZipEntry ze = zf.getEntry("classes.dex");
	        buildMillis = ze.getTime();
	        zf.close();
	    } catch (Exception e) { e.printStackTrace(); }
	    return buildMillis;
	} 
	
	
	
	/**
	 * The hourglass has to be stopped manually. 
	 * It will not stop automatically when out of scope or onPause.
	 * @param context
	 * @param message
	 */
	public static ProgressDialog progressDialog = null;
	public static void showHourglass(Context context, String message) {
		// Only one dialog at a time: calls are ignored while the field is set, until stopHourglass
		// clears it.
		if(progressDialog != null || context == null) return;
		try {
		    progressDialog = new ProgressDialog(context);
		    progressDialog.setMessage(message);
		    // BadTokenException occurs when the context is not a running Activity window.
		    progressDialog.show();		
		} catch (WindowManager.BadTokenException x) { x.printStackTrace();
		} catch (Exception x) { x.printStackTrace(); }
	}
	
	
	
	public static void stopHourglass() {
		try {
			if(progressDialog != null) progressDialog.dismiss();
			// Reset to null so the next showHourglass can create a new dialog.
			progressDialog = null;
		} catch (Exception x){}
	}
	
	
	
	/**
	 * Returns true if the current version name contains the tag beta or debug.
	 * @param context
	 * @return
	 */
	public static boolean isBeta(Context context) {
		boolean b = false;
		try{
			PackageManager manager = context.getPackageManager();
			// A null versionName throws, and the catch leaves false. The match ignores case, so
			// "1.2-Beta" counts.
			if(manager.getPackageInfo(context.getPackageName(), 0).versionName.toLowerCase().contains("beta") 
					|| manager.getPackageInfo(context.getPackageName(), 0).versionName.toLowerCase().contains("debug"))
				b = true;
		} catch(Exception x){}
		return b;
	}
	
	
	
	public static void makeMenuIconsVisible(Menu menu) {
	    // Applies only to classes named MenuBuilder. The method is not public, hence the
	    // reflection with setAccessible. Failures are only logged.
	    if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")) {
	        try {
	        	Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
	            m.setAccessible(true);
	            m.invoke(menu, true);
	        } catch (NoSuchMethodException e) {
	            Log.d(TAG, "onMenuOpened", e);
	        } catch (Exception e) {
	            Log.d(TAG, "onMenuOpened", e);
	        }
	    }
	}
	
	
	public static final String TEST_FILE_NAME = "test.storage.csv";
	public static String SYLELOR_DIR = "/.com.sylelor/";
	/**
	 * Evaluated once, when the class is loaded.
	 */
	public static String SYLELOR_SD_SPACE = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + SYLELOR_DIR;
	/**
	 * This default holds until checkSD runs, and getWriteableDir triggers that check.
	 */
	public static String writeableDir = SYLELOR_SD_SPACE;
	public static boolean writeChecked = false;
	
	public static boolean checkSD(Context context) {
		return checkSD(context, false);
	}
	/**
	 * Tries to find a writeable directory.
	 * Sets [writeableDir] in this class.
	 * @param context
	 * @param shareable Test the private external files directory first
	 * @return Success or false
	 */
	public static boolean checkSD(Context context, boolean shareable) {
		String dir = SYLELOR_SD_SPACE;
		if(shareable) {
			// getExternalFilesDir may return null when storage is unavailable, and the resulting
			// exception reaches the caller.
			dir = context.getExternalFilesDir("").getAbsolutePath() + "/";
		}
		String fn = dir + TEST_FILE_NAME; //Test file
		boolean bVerified = SysUtils.saveString("Testfile, delete this file.", fn);
		if(bVerified) {
			writeableDir = dir;
			Log.d(TAG, "checkSD Public external " + writeableDir + "  verified: " + bVerified);
			deleteFile(fn);
		}
		else {	// try external documents directory	(KitKat)
			// The Documents path. From KitKat on, it is replaced by DIRECTORY_DOCUMENTS.
			dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Documents" + SYLELOR_DIR;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + SYLELOR_DIR;
			}
			fn = dir + TEST_FILE_NAME;			
			bVerified = SysUtils.saveString("Testfile, delete this file.", fn);
			
			if(bVerified) {
				writeableDir = dir;
				Log.d(TAG, "checkSD Content: " + SysUtils.readFile(fn));
				deleteFile(fn);
				Log.d(TAG, "checkSD Public external documents " + writeableDir + "  verified: " + bVerified);
			} else { // Try external but private space
				dir = context.getExternalFilesDir("").getAbsolutePath() + "/";
				fn = dir + TEST_FILE_NAME;
				bVerified = SysUtils.saveString("Testfile, delete this file.", fn);
				
				Log.d(TAG, "fn =  " + fn + "  write: " + bVerified);
				if(bVerified) {
					writeableDir = dir;
					deleteFile(fn);
					Log.d(TAG, "checkSD Private external " + writeableDir + "  verified: " + bVerified);
				} else { // Internal private data directory
					// The internal folder is assigned before its test, so it stays writeableDir
					// even if the test fails.
					writeableDir = context.getFilesDir().getPath().toString() + "/";
					fn = writeableDir + TEST_FILE_NAME;
					bVerified = SysUtils.saveString("Testfile, delete this file.", fn); 
					if(bVerified) {
						deleteFile(fn);
					}
					Log.d(TAG, "checkSD Private internal " + writeableDir + "  verified: " + bVerified);
				}
			}
		}
		// Marked as checked whatever the result, so getWriteableDir never retries.
		// writeableIsVerified records whether the folder actually passed.
		writeChecked = true;
		writeableIsVerified = bVerified;
		return bVerified;
	}
	public static boolean writeableIsVerified = false;
	public static String getWriteableDir(Context context) {
		// Runs the check lazily, once, with shareable false.
		if(writeChecked == false) SystemUtils.checkSD(context);
		return writeableDir;
	}
	
	
	/**
	 * Stable access to double types in preferences storage.
	 * @param prefs
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static double getPrefsDouble(SharedPreferences prefs, String key, double defaultValue) {
		// SharedPreferences has no double type, so the raw 64 bits are stored as a long. Reading a
		// key stored with another type throws ClassCastException.
		return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToRawLongBits(defaultValue)));
	}
	
	
		/**
		 * Stable access to double types in preferences storage.
		 * Supports also getFloat. Returns the float value if no double is stored, otherwise the double.
		 * @see putPrefsDouble
		 * @param prefs
		 * @param key
		 * @param defaultValue
		 * @return
		 */
		public static double getPrefsDoubleCompat(SharedPreferences prefs, String key, double defaultValue) {
			// Key "lat" uses the long "latDouble" and the float "lat". If only the float exists,
			// it is returned with float precision. If neither exists, the default is returned.
			if(prefs.contains(key + "Double") == false && prefs.contains(key)) return (double) prefs.getFloat(key, (float) defaultValue);
			else return Double.longBitsToDouble(prefs.getLong(key+"Double", Double.doubleToRawLongBits(defaultValue)));
		}
		
	
	/**
	 * Stable access to double types in preferences storage.
	 * @param editor
	 * @param key
	 * @param value
	 */
	public static void putPrefsDouble(android.content.SharedPreferences.Editor editor, String key, double value) {
		editor.putLong(key, Double.doubleToRawLongBits(value));
	}
	
	
	
		/**
		 * Stable access to double types in preferences storage.
		 * Stores the value as double and as float for compatibility reasons.
		 * @see getPrefsDoubleCompat
		 * @param editor
		 * @param key
		 * @param value
		 */
		public static void putPrefsDoubleCompat(android.content.SharedPreferences.Editor editor, String key, double value) {
			editor.putLong(key+"Double", Double.doubleToRawLongBits(value));
			// The float copy under the plain key serves readers that call getFloat.
			editor.putFloat(key, (float) value);
		}
	
	
	/**
	 * Returns the label of the application.
	 * @param context
	 * @return
	 */
	public static String getApplicationName(Context context) {
	    ApplicationInfo applicationInfo = context.getApplicationInfo();
	    int stringId = applicationInfo.labelRes;
	    // labelRes 0 means the label is a literal string. If nonLocalizedLabel is also null, this
	    // throws.
	    return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
	}
}
