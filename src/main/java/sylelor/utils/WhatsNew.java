package sylelor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

public class WhatsNew {
	
  /**
  * Shows a message box indicating what's new in this version.
  * The text will be shown the first time the app is started
  * after the update.
  * Works with the message also containing a link.
  */	
  public static void showWhatsNew(Activity activity,
		  				   int title,
		  				   int text,
		  				   String appPrefName,
		  				   int lastChangedVersion) {
	  showWhatsNew(activity, title,
		           activity.getString(text), appPrefName,
		           lastChangedVersion);
  }
	
  /**
  * @param activity An activity to create the view on
  * @param title Res-id of the title to be set
  * @param text What's new text to display
  * @param appPrefName Name of the preferences file storing the last shown version
  * @param lastChangedVersion The version of the app in which the message has been modified
  */
  public static void showWhatsNew(Activity activity,
                                  int title,
                                  String text,
		                          String appPrefName, 
		                          int lastChangedVersion)
  {
    try
    {
      PackageManager manager = activity.getPackageManager();
      PackageInfo info = null;

      info = manager.getPackageInfo(activity.getPackageName(), 0);

      int currentVersion = info.versionCode;

      SharedPreferences prefs = activity.getSharedPreferences(appPrefName, Context.MODE_MULTI_PROCESS);
      // Shows the text only when the app is newer than the version last shown and that version
      // predates the change. With stored 5, current 7 and lastChangedVersion 6 it is shown; with
      // stored 6 it is not. On first run the stored value is 0.
      if (currentVersion > prefs.getInt("WhatsNewSince", 0) && prefs.getInt("WhatsNewSince", 0) < lastChangedVersion)
      {
    	// Blank text shows nothing and stores nothing, so a later non-blank text still appears.
    	if (!text.trim().equals("")) {
          SpannableString s = new SpannableString(text); 
          Linkify.addLinks(s, Linkify.WEB_URLS);
          TextView tv = new TextView(activity);
          tv.setText(s);
            new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(tv)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {}
                })
                .setCancelable(true)
                .show();
            // Makes the Linkify web links in the dialog respond to taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());

          SharedPreferences.Editor edit = prefs.edit();
          // Stores the running version, not lastChangedVersion, so the text stays hidden until
          // lastChangedVersion is raised above it.
          edit.putInt("WhatsNewSince", currentVersion);
          edit.commit();
        }
      }  
    }
    catch (Exception e)
    {
      // Any failure is only logged. No dialog is shown and nothing is stored.
      e.printStackTrace();
    }
  }
}
